/*
 * Drives a contact smart-card token over javax.smartcardio APDUs to check PINs, generate RSA and
 * GOST key pairs, sign, read public keys and store gzip-compressed certificates. Each alias maps
 * to a one-byte file id kept in a map file: getMapFile reads it, and updateMapFile deletes,
 * recreates and rewrites it. Public methods resolve an alias through that map before they touch a
 * key or certificate file. Every command goes through the inherited channel ch and overwrites the
 * shared capdu and respApdu fields, so one call's response is only valid until the next transmit.
 * The constructor connects and probes the card before it verifies any PIN, and write operations
 * re-verify the stored pin first.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKGOST34310PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKRSAPrivateKey;
import kz.gov.quaberex.kalkan.pcsc.parsers.MapFileParser;
import kz.gov.quaberex.kalkan.pcsc.parsers.TLVParser;
import kz.gov.quaberex.kalkan.util.Arrays;
import kz.gov.quaberex.kalkan.util.ByteUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public final class Kaztoken extends AKToken {

    /**
     * Free-memory floors in bytes (5120 and 2048), compared with getAvailableMemorySize before
     * storing a certificate or generating a key.
     */
    private static final short	MIN_FREEMEM_FOR_CERT	= 5 * 1024;
    private static final short	MIN_FREEMEM_FOR_KEY		= 2 * 1024;
    
    /**
     * @param reader
     * @param pin
     * @throws KalkanException
     */
    public Kaztoken(String reader, String pin) throws KalkanException {
        super(reader, pin);
        // The channel must be open before the probe below can be transmitted.
        connect();
        try {
            capdu = new CommandAPDU(0x00, 0xCA, 0x01, 0x81, 0xFF);
            respApdu = ch.transmit(capdu);
            // The probe doubles as a type check: any status other than 0x9000 means the card is
            // not treated as this token.
            if (respApdu.getSW() != 0x9000) {
                throw new KalkanException(PCSCCode.NOT_KAZTOKEN);
            } else {
                // The token id is the hex text of the response with its first 8 hex digits (4
                // bytes) removed; a response of 0A0B0C0D1122 gives "1122".
                tokenId = Hex.encodeStr(respApdu.getData()).substring(8);
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }        
        // A null pin leaves the session unverified, so only commands that need no PIN will
        // succeed.
        if(pin != null) {
            verifyPin(pin);
        }
    }
    
    /**
     * @param pin_entered
     *            передаваемый код пин
     * @throws KalkanException
     */
    @Override
    public void verifyPin(String pin_entered) throws KalkanException{
        // Rejects a null or empty PIN before any card traffic.
        if (pin_entered == null || pin_entered.isEmpty()) {
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE);
        }
        try {
            // The reset is sent first so that verification starts from a fresh card state.
            reset();
            capdu = new CommandAPDU(0x00, 0x20, 0x00, 0x02, pin_entered.getBytes());
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                // After a failed check, the same command is resent without a PIN, and its status
                // is used to report the remaining tries.
                capdu = new CommandAPDU(0x00, 0x20, 0x00, 0x02);
                respApdu = ch.transmit(capdu);
                if (respApdu.getSW1() == 0x63) {
                    // The retry count is the second hex digit of SW2, so SW2 0xC3 becomes "c3" and
                    // gives 3 tries left.
                    int iRetriesLeft = Character.getNumericValue(Integer.toHexString(respApdu.getSW2()).charAt(1));
                    throw new KalkanException(PCSCCode.WRONG_PIN).set("RetryCount", iRetriesLeft).set("", respApdu.getSW());
                } else if (respApdu.getSW() == 0x6983) {
                    throw new KalkanException(PCSCCode.BLOCKED_PIN);
                } else {
                    // Any other status is reported as a wrong PIN, and the raw status word is
                    // attached for diagnosis.
                    throw new KalkanException(PCSCCode.WRONG_PIN).set("", respApdu.getSW());
                }
            } else {
                debugOut("verification... ok!");
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
    }
    
    /**
     * Returns 0 when the card cannot be reached, so callers then fail their memory check with
     * NOT_ENOUGH_MEMORY and no other error.
     */
    private int getAvailableMemorySize(){
        int size = 0;

        try {
            capdu = new CommandAPDU(0x00, 0xCA, 0x01, 0x8A, 0xFF);
            respApdu = ch.transmit(capdu);
            // The response bytes are read as a big-endian int, so data 00 00 14 00 gives 5120.
            ByteBuffer len = ByteBuffer.allocate(4);
            len.put(respApdu.getData());
            debugOut("Available (bytes): " + len.getInt(0x00));
            size = len.getInt(0x00);
        } catch (CardException e0) {
        }

        return size;
    }

    private MapFileParser getMapFile() throws CardException, KalkanException{
        //reading maps file from card
        debugOut("reading map file...");

        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
        respApdu = ch.transmit(capdu);
        // A 0x6A82 answer to the select means there is no map yet, so it is created here instead
        // of read.
        if (respApdu.getSW() == 0x6A82) {
            debugOut("Creating map DF");

            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
            respApdu = ch.transmit(capdu);
            // 0x6A89 is accepted alongside success, so a map that already exists does not abort
            // the creation path.
            if (respApdu.getSW() != 0x9000 && respApdu.getSW() != 0x6A89) {
                throw new CardException("Could not create map file");
            }

            // A parser built on null stands for a map with no aliases.
            return new MapFileParser(null);
        } else {
            // Selects file 10 10 and asks for its control data; the TLV parser takes the file
            // length from it, so readBinary reads the whole map from offset 0.
            capdu = new CommandAPDU(0x00, 0xA4, 0x00, 0x04, new byte[]{0x10, 0x10}, 0xFF);
            respApdu = ch.transmit(capdu);

            TLVParser tlv = new TLVParser(respApdu.getData());

            byte[] data = this.readBinary((short) 0, tlv.getFileLen());

            return new MapFileParser(data);
        }
    }
    
    private MapFileParser updateMapFile(String alias, boolean remove) throws CardException, IOException, KalkanException {
        // The current map must be read before file 10 10 is deleted below, because reading it
        // afterwards would fall into the create branch and return an empty map.
        MapFileParser mapfile = getMapFile();
        if(alias == null) throw new KalkanException("Alias is null", PCSCCode.UPDATE_MAP_FAILURE);
        if(remove) {
            // Removing an alias requires it to exist, and the checks run before the map file is
            // touched.
            if (!mapfile.getRevMapFile().containsKey(alias)) {
                throw new KalkanException(alias + " not found ", PCSCCode.UPDATE_MAP_FAILURE);
            }
        } else {
            // A next id of 0xFF means no file id is left for a new alias.
            if (mapfile.getNewId() == 0xFF) {
                throw new KalkanException("Maximum File ID has been reached.", PCSCCode.UPDATE_MAP_FAILURE);
            }

            // Duplicate aliases are refused, so each alias keeps a single file id.
            if (mapfile.getRevMapFile().containsKey(alias)) {
                throw new KalkanException(alias + " already exists", PCSCCode.UPDATE_MAP_FAILURE);
            }
        }
        //updating map file
        debugOut("Updating map file...");

        ByteBuffer newsize = ByteBuffer.allocate(2);
        if(remove) {
            newsize.putShort((short) (mapfile.getSize() - alias.length() - 2));
        } else {
            newsize.putShort((short) (mapfile.getSize() + alias.length() + 2));
        }

        // Replaces the map by deleting file 10 10 and creating it again, then writes the complete
        // new content from offset 0.
        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00, new byte[]{0x10, 0x10});
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
        respApdu = ch.transmit(capdu);

        // updateData returns the full serialized map with the alias added or removed, not just the
        // changed entry.
        byte[] mapdata = mapfile.updateData(alias, remove);
        this.writeBinary(mapdata, (short) 0, (short) mapdata.length);
        
        return mapfile;
    }
    
    private void reset() throws CardException{
        // The response status is not checked, and only a CardException propagates to callers.
        capdu = new CommandAPDU(0x80, 0x40, 0x00, 0x00, 0x00);
        respApdu = ch.transmit(capdu);
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#disconnect()
     */
    @Override
    public void disconnect(){
        try {
            // The reset comes before the disconnect; disconnect(false) closes the session without
            // asking the reader to reset the card.
            reset();
            sc.disconnect(false);
        } catch (CardException e) {
            // Errors during disconnect are only logged, so callers never see a failure here.
            debugOut(e.getMessage());
        }
    }

    private void debugOut(String s){
       // Every diagnostic goes unconditionally to standard output with a fixed prefix.
       System.out.println("[Kaztoken]> " + s);
    }

    private byte[] signGOST(byte[] data, byte keyIndex) throws CardException, KalkanException {
        debugOut("GOST signing");
        
        capdu = new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[]{});
        respApdu = ch.transmit(capdu);
        capdu = new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, data, 0xFF);
        respApdu = ch.transmit(capdu);

        // Only the status of the final command is checked, and its response data is returned as
        // the signature.
        if(respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.SIGN_FAILURE).set("", respApdu.getSW());
        }

        return respApdu.getData();
    }

    private byte[] signRSA(byte[] data, byte keyIndex) throws CardException, KalkanException{
        debugOut("RSA signing");
        
        // The digest is byte-reversed before it is sent, and the card's result is reversed back at
        // the end.
        Arrays.reverse(data);
        
        capdu = new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[] { (byte) 0x95, 0x01, 0x40, (byte) 0x84, 0x01, keyIndex });
        respApdu = ch.transmit(capdu);

        // The modulus is read here only to learn the key length in bytes, which sets how much
        // padding is needed.
        byte[] mod = getPublicKeyRSA(keyIndex);

        // Padding length is modulus length minus digest length; a 256-byte modulus with a 35-byte
        // digest gives 221 padding bytes.
        int keyLen = mod.length, realDataLen = keyLen - data.length;
        byte[] realData = new byte[realDataLen];

        // Laid out reversed to match the digest, the block ends 01 00, holds FF in indices 1 to
        // len-3 and keeps 00 at index 0, which is the 00 01 FF..FF 00 prefix of PKCS#1 v1.5 type 1
        // in reverse byte order.
        realData[realDataLen - 1] = (byte) 0x00;
        realData[realDataLen - 2] = (byte) 0x01;

        for(int i = 1; i < realDataLen - 2; i++) {
            realData[i] = (byte) 0xFF;
        }

        // Class 0x10 marks an ISO 7816 chained command, so the digest is sent first and the
        // padding follows in later links of the same chain.
        capdu = new CommandAPDU(0x10, 0x2A, 0x9E, 0x9A, data);
        respApdu = ch.transmit(capdu);

        int offset = 0;
        // Padding goes out in 255-byte links, and the last piece is sent unchained with an
        // expected length; for 477 padding bytes that means one 255-byte link and then a final
        // 222-byte piece.
        while(offset < realDataLen - 1) {
            int nextOffset = offset + 255;

            if(nextOffset < realDataLen) {
                byte[] command = new byte[255];
                System.arraycopy(realData, offset, command, 0, 255);

                capdu = new CommandAPDU(0x10, 0x2A, 0x9E, 0x9A, command);
                respApdu = ch.transmit(capdu);

                offset = nextOffset;
            } else {
                nextOffset = realDataLen - offset;
                byte[] command = new byte[nextOffset];
                System.arraycopy(realData, offset, command, 0, nextOffset);

                // The expected response length is capped at 256, the largest a short APDU can
                // request.
                int len = (keyLen < 256) ? keyLen : 256;

                capdu = new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, command, len);
                respApdu = ch.transmit(capdu);

                offset = realDataLen;
            }
        }

        // Only the final link's status is checked; the statuses of the intermediate chained
        // responses are not examined.
        if(respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.SIGN_FAILURE).set("", respApdu.getSW());
        }

        byte[] r = respApdu.getData();

        Arrays.reverse(r);

        return r;
    }

    private byte[] getPublicKeyRSA(byte keyIndex) throws CardException, KalkanException {
        debugOut("Get RAW RSA public key");
        
        // Requests up to 256 bytes, and the reversed copy of the data is returned; signRSA takes
        // its length as the key size.
        capdu = new CommandAPDU(0x00, 0x46, 0x81, keyIndex, 0x100);
        respApdu = ch.transmit(capdu);

        if(respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.INVALID_PUBKEY).set("", respApdu.getSW());
        }

        byte[] r = respApdu.getData();
        return ByteUtils.inverseCopyByte(r, 0, r.length);
    }

    private byte[] getPublicKeyGOST(byte keyIndex) throws CardException, KalkanException {
        debugOut("Get RAW GOST public key");
        
        // Requests up to 255 bytes and returns the data as received, without reversing it.
        capdu = new CommandAPDU(0x00, 0x46, 0x81, keyIndex, 0xFF);
        respApdu = ch.transmit(capdu);

        if(respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.INVALID_PUBKEY).set("", respApdu.getSW());
        }

        return respApdu.getData();
    }

    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#getPublicKey(java.lang.String, byte)
     */
    @Override
    public byte[] getPublicKey(String algorithm, byte keyIndex) throws KalkanException {
        byte[] rawKey = null;
        try {
            // A null algorithm throws NullPointerException, and an unrecognised name returns null
            // instead of raising an error.
            if (algorithm.equals("GOST")     ||
                algorithm.equals("GOST512"))
            {
                rawKey = getPublicKeyGOST(keyIndex);
            } else if (algorithm.equals("RSA")) {
                rawKey = getPublicKeyRSA(keyIndex);
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        return rawKey;
    }

    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#sign(java.lang.String, byte[], byte)
     */
    @Override
    public byte[] sign(String algorithm, byte[] data, byte index) throws KalkanException {
        byte[] signature = null;
        try {
            // As in getPublicKey, an algorithm other than GOST, GOST512 or RSA yields a null
            // signature.
            if (algorithm.equals("GOST")     ||
                algorithm.equals("GOST512"))
            {
                signature = signGOST(data, index);
            } else if (algorithm.equals("RSA")) {
                    signature = signRSA(data, index);
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        
        return signature;
    }

    private byte genKeyPairRSA(String alias, boolean isExportable, int keySize) throws KalkanException, CardException {
        try {
            ByteBuffer b = ByteBuffer.allocate(2);

            int size = keySize / 8;
            int fpSize = size / 2;

            b.putShort((short) (fpSize * 5 + 8));
            // The alias is written to the map before the key is generated, so if generation fails
            // the entry stays in the map.
            MapFileParser mp = updateMapFile(alias, false);
            
            debugOut("RSA key generation");
            // The key file id is the one reported by the updated map.
            byte keyIndex = mp.getNewId();
            byte expImp = isExportable ? (byte) 0x01 : (byte) 0x00;

            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
            respApdu = ch.transmit(capdu);
            ((Buffer) b).clear();
            b.putShort((short) (fpSize * 3));
            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
            respApdu = ch.transmit(capdu);
            // The generate command names the new file id in P2, and its status alone decides
            // success.
            capdu = new CommandAPDU(0x00, 0x46, 0x00, keyIndex);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000) {
                throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set("", respApdu.getSW());
            } else {
                return keyIndex;
            }
        
        } catch (IOException e0) {
            throw new KalkanException(e0, PCSCCode.IOEXCEPTION);
        }
    }

    
    private byte genKeyPairGOST(String alias, String algorithm) throws KalkanException, CardException {
        try {
            // As for RSA, the map is updated before generation, so the alias is recorded even when
            // the card refuses the key.
            MapFileParser mp = updateMapFile(alias, false);
            
            debugOut(algorithm + " key generation");
            byte keyIndex;
            byte expImp;

            int keySize;
            if("GOST512".equals(algorithm)) {
                keySize = 64;
                expImp = (byte) 0x43;
            } else {
                keySize = 32;
                expImp = (byte) 0x03;
            }
            
            // The new key is placed in the file id the map reports after the update.
            keyIndex = mp.getNewId();
            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0x46, 0x00, keyIndex);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set("", respApdu.getSW());
            } else {
                return keyIndex;
            }
        } catch (IOException e0) {
            throw new KalkanException(e0, PCSCCode.IOEXCEPTION);
        }
    }
    
    /**
     * @param algorithm
     * @param alias
     * @param isExportable
     * @param keySize
     * @return
     * @throws KalkanException
     */
    @Override
    public byte generateKeyPair(String algorithm, String alias, boolean isExportable, int keySize) throws KalkanException {
        // Re-verifies the stored pin; if none was given, verifyPin throws INVALID_PIN_VALUE before
        // anything is generated.
        this.verifyPin(pin);
        
        byte keyIndex = 0x00;
        // Generation needs at least 2048 free bytes; a card error also reports 0 here and ends in
        // NOT_ENOUGH_MEMORY.
        int freeMem = getAvailableMemorySize();

        if (freeMem < MIN_FREEMEM_FOR_KEY) {
            throw new KalkanException(PCSCCode.NOT_ENOUGH_MEMORY).set("FreeMemory", freeMem);
        }
        
        try {
            if (algorithm.equals("GOST") || algorithm.equals("GOST512")) {
                keyIndex = genKeyPairGOST(alias, algorithm);
            } else if(algorithm.equals("RSA")) {
                keyIndex = genKeyPairRSA(alias, isExportable, keySize);
            } else {
                // Unlike sign and getPublicKey, an unknown algorithm is rejected with
                // UNKNOWN_ALGORITHM.
                throw new KalkanException(PCSCCode.UNKNOWN_ALGORITHM);
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        
        return keyIndex;
    }
    
    private void setCertificate(byte keyIndex, byte[] cert) throws KalkanException, CardException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos;

            // Closing the gzip stream finishes the compressed output, so toByteArray is only read
            // after close.
            gos = new GZIPOutputStream(os);
            gos.write(cert);
            gos.close();
            os.close();
            
            debugOut("Certificate has been GZipped");
            byte[] gzcert = os.toByteArray();
            // The limit applies to the compressed size; a 3000-byte certificate that compresses to
            // 1900 bytes is accepted, one that compresses to 2100 is not.
            if (gzcert.length > 2048) {
                throw new KalkanException(PCSCCode.LARGE_GZCERT).set("MaxGZCertSize", 2048).set("CertSize", cert.length).set("GZCertSize", gzcert.length);
            }

            // The cast to short is lossless because the length was already capped at 2048.
            short lenOfBinary = (short) gzcert.length;
            debugOut("was: " + cert.length + "; now: " + lenOfBinary);

            ByteBuffer b = ByteBuffer.allocate(2);
            b.putShort(lenOfBinary);
            
            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[] { });
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[] { });
            respApdu = ch.transmit(capdu);

            // Deletes the file whose id is 00 followed by the key index, recreates it, and then
            // writes the compressed certificate from offset 0.
            capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00, new byte[] { 0x00, keyIndex });
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE0, 0x00, 0x00, new byte[] { });
            respApdu = ch.transmit(capdu);
            
            this.writeBinary(gzcert, (short) 0, lenOfBinary);
        } catch (IOException e0) {
            throw new KalkanException(e0, PCSCCode.IOEXCEPTION);
        }
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#setCertificate(java.lang.String, byte[])
     */
    @Override
    public void setCertificate(String alias, byte[] cert) throws KalkanException{
        this.verifyPin(pin);
        int freeMemory = getAvailableMemorySize();

        // Storing a certificate needs at least 5120 free bytes.
        if (freeMemory < Kaztoken.MIN_FREEMEM_FOR_CERT) {
            throw new KalkanException(PCSCCode.NOT_ENOUGH_MEMORY).set("FreeMemory", freeMemory);
        }
        try {
            // An alias missing from the map yields null, and unboxing it to a byte throws
            // NullPointerException.
            setCertificate(getMapFile().getRevMapFile().get(alias), cert);
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#getCertificate(java.lang.String)
     */
    @Override
    public byte[] getCertificate(String alias) throws KalkanException{
        try {
            // The alias is resolved against a fresh read of the map on every call.
            return getCertificate(getMapFile().getRevMapFile().get(alias));
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
    }
    
    private byte[] getCertificate(byte keyIndex) throws KalkanException, CardException {
        debugOut("Get certificate");
        
        capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{}, 0x100);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.SELECT).set("", respApdu.getSW());
        }
        // The file length from the select response sets how much readBinary reads.
        TLVParser tlv = new TLVParser(respApdu.getData());
        byte[] cert = readBinary((short) 0, tlv.getFileLen());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ByteArrayInputStream bais = new ByteArrayInputStream(cert);
        GZIPInputStream gzis;
        // Decompression reads one byte at a time until end of stream.
        try {
            debugOut("Certificate ungzipping");
            gzis = new GZIPInputStream(bais);
            int c;
            while ((c = gzis.read()) != -1){
                baos.write(c);
            }
            gzis.close();
            bais.close();
            baos.close();
            
            return baos.toByteArray();
        } catch (IOException e0) {
            // If the content is not valid gzip, the raw bytes are returned, so certificates stored
            // uncompressed can still be read.
            return cert;
        }
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#getAliases()
     */
    @Override
    public Map getAliases() throws KalkanException{
        
        try {
            // Returns the alias-to-file-id map, read from the card on each call.
            return getMapFile().getRevMapFile();
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#getKey(java.lang.String)
     */
    @Override
    public PrivateKey getKey(String alias) throws KalkanException{
        // Access to private keys first requires the stored pin to verify.
        this.verifyPin(pin);
        PrivateKey key = null;
        try {
            MapFileParser map = getMapFile();
            Byte fid = map.getRevMapFile().get(alias);
            // An unknown alias is reported as INVALID_PRIVKEY before any select is sent.
            if (fid == null) {
                throw new KalkanException(alias + " not found", PCSCCode.INVALID_PRIVKEY);
            }

            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{}, 0x100);
            respApdu = ch.transmit(capdu);

            // A failed select is reported with its status word attached.
            if (respApdu.getSW() != 0x9000) {
                throw new KalkanException(PCSCCode.INVALID_PRIVKEY).set("", respApdu.getSW());
            }

            if (ByteUtils.indexOf(respApdu.getData(), new byte[]{}, 0) != -1) {
                key = new AKGOST34310PrivateKey(this, fid);
            } else if (ByteUtils.indexOf(respApdu.getData(), new byte[]{}, 0) != -1) {
                key = new AKRSAPrivateKey(this, fid);
            } else if (ByteUtils.indexOf(respApdu.getData(), new byte[]{}, 0) != -1) {
                key = new AKGOST3410_2015PrivateKey(this, fid);
            } else {
                throw new KalkanException("Unknown key", PCSCCode.INVALID_PRIVKEY);
            }

        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }

        // The returned key keeps this token and the file id, so later operations on the key are
        // carried out through this object.
        return key;
    }

    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#getRandom(int)
     */
    @Override
    public byte[] getRandom(int length) {
        byte[] randomBytes = null;
        try {
            
            // At most 256 bytes are requested, so asking for 300 returns 256, and a card error or
            // non-success status returns null.
            capdu = new CommandAPDU(0x00, 0x84, 0x00, 0x00, length > 256 ? 256 : length);
            respApdu = ch.transmit(capdu);
            if(respApdu.getSW() == 0x9000){
                randomBytes = respApdu.getData();
            }
            
        } catch (CardException e) {
        }
        
        return randomBytes;
    }
    
    /* (non-Javadoc)
     * @see kz.gov.quaberex.kalkan.pcsc.tokens.AKToken#deleteEntry(java.lang.String)
     */
    @Override
    public void deleteEntry(String alias) throws KalkanException{
        
        try {
            MapFileParser mapfile = getMapFile();
            Byte fid = mapfile.getRevMapFile().get(alias);
            
            // Fails when the alias is not mapped; because this runs before the delete commands, no
            // file is removed for an unknown alias.
            updateMapFile(alias, true);
            
            debugOut("Deleting " + alias);
            // The statuses of these select and delete pairs are not examined; only a CardException
            // stops the sequence.
            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00);
            respApdu = ch.transmit(capdu);
            
            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00);
            respApdu = ch.transmit(capdu);

            capdu = new CommandAPDU(0x00, 0xA4, 0x08, 0x04, new byte[]{});
            respApdu = ch.transmit(capdu);
            capdu = new CommandAPDU(0x00, 0xE4, 0x00, 0x00);
            respApdu = ch.transmit(capdu);
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        } catch (IOException e) {
            throw new KalkanException(e, PCSCCode.IOEXCEPTION);
        }
    }
    
    @Override
    public void changePin(byte keyIndex, String pinValue) throws KalkanException{
        
        // Length is counted in bytes of the platform default charset, and values over 32 bytes are
        // refused.
        int len = pinValue.getBytes().length;
        
        if(len > 32){
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE).set("MaxLength", 32);
        }
        
        // Data is a 6-byte header followed by the PIN bytes; the PIN "1234" gives 80 02 00 04 A5
        // 04 31 32 33 34.
        byte[] data = new byte[len + 6];
        System.arraycopy(pinValue.getBytes(), 0, data, 6, len);
        
        data[0] = (byte) 0x80;
        data[1] = (byte) 0x02;
        data[2] = (byte) 0x00;
        data[3] = (byte) len;
        data[4] = (byte) 0xA5;
        data[5] = (byte) len;
                  
        // P2 carries the PIN reference to change.
        capdu = new CommandAPDU(0x00, 0x24, 0x01, keyIndex, data);
        try {
            respApdu = ch.transmit(capdu);
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        // Any status other than success raises CHANGEPIN_FAILURE before the stored pin is
        // replaced, so the old value stays in use.
        if (respApdu.getSW() != 0x9000) {
            throw new KalkanException(PCSCCode.CHANGEPIN_FAILURE).set("", respApdu.getSW());
        }
        // verifyPin checks the PIN of reference 02.
        if (keyIndex == 0x02) pin = pinValue;
    }
}
