/*
 * Drives a PC/SC smart-card token through javax.smartcardio, sending its proprietary class-0x80
 * APDUs to list key slots, verify and change the PIN, generate GOST and RSA key pairs, sign, read
 * public keys, and store gzip-compressed certificates. The constructor selects the applet, reads
 * the token serial, loads the slot list and verifies the PIN when one is given. Callers name slots
 * by hex strings, which getAliasAsByteArray turns into a length-prefixed alias; the aliases and
 * revAliases maps, rebuilt by getAliases, link those strings to one-byte slot indexes. Every card
 * exchange overwrites the inherited capdu and respApdu fields, and card-side reads and writes take
 * a chunked path when isT0 reports the T=0 protocol.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKGOST34310PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKRSAPrivateKey;
import kz.gov.quaberex.kalkan.util.ByteUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

/**
 * Most commands check for status word 0x9000 and otherwise throw a KalkanException with the
 * received SW attached, so callers can tell card refusals apart from transport errors, which are
 * wrapped as CARD_EXCEPTION.
 */
public final class EToken5110 extends AKToken {

    /**
     * Applet identifier sent in the SELECT command at construction; only its bytes as written are
     * used.
     */
    private final static byte[] aid = {(byte) 0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D, 0x61, 0x74,
        0x65, 0x63, 0x68, 0x67, 0x00};
    /**
     * Hex slot name to slot index; the LinkedHashMap keeps the order in which getAliases read the
     * slots.
     */
    private Map<String, Byte> aliases = null;
    /**
     * Reverse of aliases, slot index to hex name, used by sign and getPublicKey to turn the
     * caller's byte index back into an alias.
     */
    private Map<Byte, String> revAliases = null;
    
    @Override
    public byte[] getRandom(int size) {
        return null;
    }

    /**
     * Construction order matters: the channel must exist before SELECT, the maps must exist before
     * getAliases fills them, and the PIN is checked last so a null PIN still yields a usable
     * object for unauthenticated calls.
     */
    public EToken5110(String libpath, String pin) throws KalkanException {
        super (libpath, pin);
        connect();
        
        try {
            // ISO 7816 SELECT by AID (CLA 00, INS A4, P1 04); any status other than 0x9000 is
            // reported as NOT_ETOKEN5110.
            capdu = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.NOT_ETOKEN5110);

            // This command's response is not checked or read; only the following one supplies
            // data.
            capdu = new CommandAPDU(0x80, 0x15, 0x20, 0x00);
            respApdu = ch.transmit(capdu);
            
            // Asks for up to 0x64 (100) bytes so the serial at offsets 9 to 16 is covered.
            capdu = new CommandAPDU(0x80, 0x15, 0x21, 0x00, 0x64);
            respApdu = ch.transmit(capdu);
            
            // The token id is the hex form of those 8 bytes, so it is always 16 hex characters.
            byte[] msn = new byte[8];
            System.arraycopy(respApdu.getData(), 9, msn, 0, 8);
            
            this.tokenId = Hex.encodeStr(msn);
           
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        
        aliases = new LinkedHashMap<>();
        revAliases = new LinkedHashMap<>();

        /* get token aliases */
        getAliases();
        // A null PIN skips verification; an empty one is still passed on and rejected by
        // verifyPin.
        if (pin != null) {
            verifyPin(pin);
        }
        
    }
    
    @Override
    public void disconnect() {
        // Card.disconnect(false) ends the session without resetting the card, and a failure is
        // only logged, so disconnect never throws.
        try {
            if (sc != null)
                sc.disconnect(false);
        } catch (CardException ex) {
            debugOut(ex.getMessage());
        }
    }

    /**
     * Any status other than 0x9000 is reported as WRONG_PIN with the SW, so a card answer such as
     * 0x63Cx stays visible to the caller.
     */
    @Override
    protected void verifyPin(String pinValue) throws KalkanException {
        if ((pinValue == null) || (pinValue.isEmpty()))
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE);

        try {

            // The PIN goes to the card as its String.getBytes() bytes, with no length or padding
            // added.
            capdu = new CommandAPDU(0x80, 0x10, 0x21, 0x00, pinValue.getBytes());
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.WRONG_PIN).set("SW", respApdu.getSW());
            else 
                debugOut("verification... ok!");
            
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
    }

    /**
     * Returns exactly 256 bytes, the size of a 2048-bit modulus, taken from the response starting
     * at offset 3.
     */
    private byte[] getPublicKeyRSA(byte[] alias) throws CardException,
            KalkanException {
        
        debugOut("Get RAW RSA public key");
        
        byte[] key = new byte[256];
        
        // Under T=0 the request carries P2 0x05 and no expected length; under T=1 it asks for
        // 0x0104 (260) bytes, enough for the 3 leading bytes plus 256 key bytes.
        if (isT0())
            capdu = new CommandAPDU(0x80, 0x12, 0x25, 0x05, alias);
        else
            capdu = new CommandAPDU(0x80, 0x12, 0x25, 0x00, alias, 0x0104);
        
        respApdu = ch.transmit(capdu);
        
        // A short response makes the copy of 256 bytes from offset 3 throw an array index
        // exception rather than a KalkanException.
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_PUBKEY).set("SW", respApdu.getSW());
        else
            System.arraycopy(respApdu.getData(), 3, key, 0, 256);
        return key;
    }

    /**
     * The response is treated as two equal halves, and each half is passed through
     * ByteUtils.inverseCopyByte and written back in its own place; for a 128-byte response the
     * halves are bytes 0 to 63 and 64 to 127.
     */
    private byte[] getPublicKeyGOST(byte[] alias) throws CardException,
            KalkanException {

        debugOut("Get RAW GOST public key");
        
        capdu = new CommandAPDU(0x80, 0x11, 0x21, 0x00, alias, 0x00FF);

        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_PUBKEY).set("SW", respApdu.getSW());
        
        byte[] key = respApdu.getData();
        
        // With an odd length the last byte lies in neither half and stays as received.
        int len = key.length / 2;
        byte[] tmp = new byte[len];
        System.arraycopy(key, 0, tmp, 0, len);
        tmp = ByteUtils.inverseCopyByte(tmp, 0, tmp.length);
        
        System.arraycopy(tmp, 0, key, 0, tmp.length);
        
        // tmp is reused as the buffer for the second half, which works because both halves have
        // the same length len.
        System.arraycopy(key, tmp.length, tmp, 0, tmp.length);
        tmp = ByteUtils.inverseCopyByte(tmp, 0, tmp.length);
        System.arraycopy(tmp, 0, key, tmp.length, tmp.length);

        return key;
    }

    /**
     * Any mechanism other than "GOST", "GOST512" or "RSA" leaves the result null rather than
     * throwing; both GOST names take the same card path.
     */
    @Override
    public byte[] getPublicKey(String mechanism, byte alias) throws KalkanException {
        String keyAlias = revAliases.get(alias);
        byte[] data = getAliasAsByteArray(keyAlias);
        byte[] publicKey = null;
        
        try {
            // String.equals on mechanism means a null mechanism throws NullPointerException before
            // any card exchange.
            if (mechanism.equals("GOST") || mechanism.equals("GOST512"))
                publicKey = getPublicKeyGOST(data);
            else if (mechanism.equals("RSA"))
                publicKey = getPublicKeyRSA(data);

        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        return publicKey;
    }

    /**
     * Sends one command whose payload is the length-prefixed alias followed by the hash after
     * inverseCopyByte, then handles the two halves of the returned signature the same way as
     * getPublicKeyGOST does for a key.
     */
    private byte[] signGOST(byte[] data, byte[] alias) throws CardException, 
            KalkanException {
        
        debugOut("GOST signing");
        
        byte[] tmpData = new byte[alias.length + data.length];
        System.arraycopy(alias, 0, tmpData, 0, alias.length);
        
        byte[] dataInverted = ByteUtils.inverseCopyByte(data, 0, data.length); // тут нам нужно все перевернуть

        System.arraycopy(dataInverted, 0, tmpData, alias.length, dataInverted.length);

        // Asks for up to 0xFF bytes of signature in a single exchange.
        capdu = new CommandAPDU(0x80, 0x14, 0x20, 0x00, tmpData, 0x00FF);
        respApdu = ch.transmit(capdu);
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.SIGN_FAILURE).set("SW", respApdu.getSW());

        byte[] sig = respApdu.getData();
        // Each half of the signature is converted separately, so for a 128-byte signature bytes 0
        // to 63 and 64 to 127 are each handled on their own.
        int len = sig.length / 2;
        byte[] tmp = new byte[len];
        System.arraycopy(sig, 0, tmp, 0, len);
        tmp = ByteUtils.inverseCopyByte(tmp, 0, tmp.length);

        System.arraycopy(tmp, 0, sig, 0, tmp.length);

        System.arraycopy(sig, tmp.length, tmp, 0, tmp.length);
        tmp = ByteUtils.inverseCopyByte(tmp, 0, tmp.length);
        System.arraycopy(tmp, 0, sig, tmp.length, tmp.length);
        
        return sig;
    }

    /**
     * Pads data into a 256-byte block in the PKCS#1 v1.5 type 1 layout and has the card apply the
     * raw RSA operation, so data must already be the encoded digest and at most 253 bytes long.
     */
    private byte[] signRSA(byte[] data, byte[] alias) throws CardException, 
            KalkanException {

        byte[] sig = null;
        debugOut("RSA signing");
        
        // Block layout: 00 01, then FF bytes, then one zero byte, then data right-aligned at the
        // end.
        byte[] k = new byte[256];
        k[0] = 0x00; 
        k[1] = 0x01;
        
        // For 51 bytes of data the FF run covers indexes 2 to 203, index 204 stays zero as the
        // separator, and data fills 205 to 255.
        for (int i = 2; i < (255 - data.length); i++)
            k[i] = (byte) 0xff;
        
        System.arraycopy(data, 0, k, (256 - data.length), data.length);
                       
        // T=0 sends the block in two parts before the signing command: each part's 4-byte header
        // holds a big-endian length and a big-endian offset into the block.
        if (isT0()) {
            // First part header 00 E0 00 00: 224 bytes at offset 0, followed by block bytes 0 to
            // 223.
            byte[] tmpData = new byte[228];
            tmpData[1] = (byte) 0xe0;
            System.arraycopy(k, 0, tmpData, 4, 224);

            capdu = new CommandAPDU(0x80, 0x14, 0x24, 0, tmpData);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to send first part for signing", 
                        PCSCCode.SIGN_FAILURE).set("SW", respApdu.getSW());

            // Second part header 00 20 00 E0: 32 bytes at offset 224, followed by block bytes 224
            // to 255.
            tmpData = new byte[36];
            System.arraycopy(k, 224, tmpData, 4, 32);
            tmpData[1] = (byte) 0x20;
            tmpData[3] = (byte) 0xe0;

            capdu = new CommandAPDU(0x80, 0x14, 0x24, 0, tmpData);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to send second part for signing", 
                        PCSCCode.SIGN_FAILURE).set("SW", respApdu.getSW());

            // Signing command payload is the alias followed by 01 00; it signs the block loaded by
            // the two previous parts.
            tmpData = new byte[alias.length + 2];
            System.arraycopy(alias, 0, tmpData, 0, alias.length);
            tmpData[tmpData.length - 2] = 0x01;

            capdu = new CommandAPDU(0x80, 0x14, 0x23, 0x24, tmpData);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000) {
                throw new KalkanException("Failed to sign prepared data", PCSCCode.SIGN_FAILURE).set("SW", respApdu.getSW());
            }
            sig = respApdu.getData();
        } else {
            // T=1 sends everything at once: alias, then 01 00, then the 256-byte block, and asks
            // for 0x0102 (258) bytes back.
            byte[] tmpData = new byte[alias.length + 258];
            tmpData[alias.length] = 0x01;

            System.arraycopy(alias, 0, tmpData, 0, alias.length);
            System.arraycopy(k, 0, tmpData, alias.length + 2, 256);

            capdu = new CommandAPDU(0x80, 0x14, 0x23, 0x24, tmpData, 0x0102);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.SIGN_FAILURE).set("SW", respApdu.getSW());
            
            sig = respApdu.getData();
        }
        
        return sig;
    }

    /**
     * Same index lookup and mechanism dispatch as getPublicKey; an unknown mechanism returns null
     * without touching the card.
     */
    @Override
    public byte[] sign(String mechanism, byte[] data, byte alias) throws KalkanException {
        String keyAlias = revAliases.get(alias);
        byte[] tokenAlias = getAliasAsByteArray(keyAlias);
        byte[] sig = null;
        
        try {
            if (mechanism.equals("GOST") || mechanism.equals("GOST512"))
                sig = signGOST(data, tokenAlias);
            else if (mechanism.equals("RSA"))
                sig = signRSA(data, tokenAlias);

        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }

        return sig;
    }

    /**
     * Payload is 08 00 08 followed by the length-prefixed alias.
     */
    private void genKeyPairRSA(byte[] alias) throws KalkanException, 
            CardException {
        debugOut("RSA key pair generation");
        byte[] tmpData = new byte[alias.length + 3];

        tmpData[0] = 0x08; // длина ключа (2048 бит)
        tmpData[2] = 0x08; // SKA_KeyMechRecparams (байт с настройками ключа)

        System.arraycopy(alias, 0, tmpData, 3, alias.length);

        // T=0 uses P2 0x05 with no expected length; T=1 uses P2 0x00 and asks for 0x0101 (257)
        // bytes, though the response data is not read.
        capdu = new CommandAPDU(0x80, 0x11, 0x23, isT0() ? 0x05 : 0x00, tmpData,
                isT0() ? 0x00 : 0x0101);
        respApdu = ch.transmit(capdu);
        
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set("SW", respApdu.getSW());
    }

    /**
     * The first payload byte picks the key type; getKey reads the same values back, mapping 0x01
     * and 0x0C to the two GOST private key classes.
     */
    private void genKeyPairGOST(byte[] alias, String mechanism) throws KalkanException, 
            CardException {
        debugOut(mechanism + " key pair generation");
        byte[] tmpData = new byte[alias.length + 1];
        // Only the exact string "GOST" gives 0x01; any other mechanism that reaches here, in
        // practice "GOST512", gives 0x0C.
        if ("GOST".equals(mechanism)) {
            tmpData[0] = 0x01;
        } else {
            tmpData[0] = 0x0C;
        }
        System.arraycopy(alias, 0, tmpData, 1, alias.length);

        capdu = new CommandAPDU(0x80, 0x11, 0x20, 0x00, tmpData);
        respApdu = ch.transmit(capdu);
        
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set("SW", respApdu.getSW());
    }

    /**
     * Verifies the stored PIN, refuses a name already on the card, generates the pair, then
     * rereads the slot list to find the index the card gave the new key.
     */
    @Override
    public byte generateKeyPair(String mechanism, String keyAlias, boolean extractable, int keysize) throws KalkanException {
        verifyPin(pin);
        // This call refreshes the maps from the card, so the duplicate check sees the card's
        // current slots.
        Map aliasKeystore = getAliases();
        if (aliasKeystore.containsKey(keyAlias))
            throw new KalkanException(keyAlias + " already exists!", PCSCCode.GENKEYPAIR_FAILURE);

        byte[] alias = getAliasAsByteArray(keyAlias);

        try {
            if (mechanism.equals("GOST") || mechanism.equals("GOST512")) {
                genKeyPairGOST(alias, mechanism);
            } else if (mechanism.equals("RSA")) {
                genKeyPairRSA(alias);
            } else throw new KalkanException(PCSCCode.UNKNOWN_ALGORITHM);

        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        // The second getAliases read picks up the new slot; the Byte value is that slot's index.
        return (Byte) getAliases().get(keyAlias);
    }

    /**
     * The certificate is stored gzip-compressed and is rejected before any card exchange if the
     * compressed form exceeds 0x0800 (2048) bytes.
     */
    @Override
    public void setCertificate(String certAlias, byte[] cert) throws KalkanException {
        byte[] alias = getAliasAsByteArray(certAlias);

        try {
            // Closing the GZIPOutputStream writes the gzip trailer, so toByteArray must come after
            // close to get a complete stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(cert);
            gos.close();
            bos.close();
            debugOut("Certificate has been GZipped");

            byte[] gzCert = bos.toByteArray();
            if (gzCert.length > 0x0800) {
                throw new KalkanException(PCSCCode.LARGE_GZCERT).set("MaxGZCertSize", 0x0800).set("CertSize", cert.length).set("GZCertSize", gzCert.length);
            }

            // The short cast cannot overflow here because the length was already checked to be at
            // most 2048.
            short gzCertLength = (short) gzCert.length;
            debugOut("was: " + cert.length + "; " + "now: " + gzCertLength);

            if (isT0()) {
                writeT0Certificate(gzCert, alias, gzCertLength);
            } else {
                // T=1 payload: 2-byte big-endian compressed length, the length-prefixed alias,
                // then the compressed data; a 1500-byte gzip gives length bytes 05 DC.
                byte[] tmpData = new byte[2 + alias.length + gzCert.length];
                ByteBuffer certLength = ByteBuffer.allocate(2);

                // clear resets the buffer position to 0 so get copies the two bytes just written
                // by putShort.
                certLength.putShort(gzCertLength);
                ((Buffer) certLength).clear();
                certLength.get(tmpData, 0, 2);

                System.arraycopy(alias, 0, tmpData, 2, alias.length);
                System.arraycopy(gzCert, 0, tmpData, 2 + alias.length, gzCert.length);

                capdu = new CommandAPDU(0x80, 0x12, 0x27, 0x00, tmpData);
                respApdu = ch.transmit(capdu);
                
                if (respApdu.getSW() != 0x9000)
                    throw new KalkanException(PCSCCode.SETCERT_FAILURE).set("SW", respApdu.getSW());
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        } catch (IOException e) {
            throw new KalkanException(e, PCSCCode.IOEXCEPTION);
        }
    }

    /**
     * Reads the stored bytes and gunzips them; if they cannot be gunzipped the raw bytes are
     * returned instead.
     */
    @Override
    public byte[] getCertificate(String certAlias) throws KalkanException {
        byte[] alias = getAliasAsByteArray(certAlias);
        byte[] cert = null;

        try {
            // The T=1 read asks for up to 0x1000 bytes as an extended APDU and keeps the response
            // data.
            if (isT0()) {
                cert = readT0Certificate(alias);
            } else {
                capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x00, alias, 0x1000);
                respApdu = ch.transmit(capdu);
                if (respApdu.getSW() != 0x9000)
                    throw new KalkanException("Failed to read certificate", PCSCCode.READ_BINARY).set("SW", respApdu.getSW());
                cert = respApdu.getData();
            }
            
            // Decompression reads one byte at a time until GZIPInputStream reports end of stream
            // with -1.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(cert);

            GZIPInputStream gis = null;

            try {
                debugOut("UnGZipping certificate");
                int inbyte;
                gis = new GZIPInputStream(bais);

                while ((inbyte = gis.read()) != -1) {
                    baos.write(inbyte);
                }
                gis.close();

                bais.close();
                baos.close();

                cert = baos.toByteArray();

                debugOut("cert: " + cert.length);

            } catch (IOException e) {
                // cert is only replaced after decompression finishes, so on an IOException it
                // still holds the bytes exactly as read from the card.
                return cert;
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        
        return cert;
    }

    /**
     * Returns the live aliases field, which later getAliases calls clear and refill.
     */
    @Override
    public Map getAliases() throws KalkanException {
        try {
            short i, certNum, aSize;

            // Asks for up to 0x100 (256) bytes; the slot count is read from the first two of them.
            capdu = new CommandAPDU(0x80, 0x12, 0x22, 0x00, 0x100);
            respApdu = ch.transmit(capdu);

            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.put(respApdu.getData());

            // getShort(0) reads big-endian, so response bytes 00 03 give three slots, indexed 0 to
            // 2.
            certNum = buffer.getShort(0);

            // Each slot index goes to the card as a big-endian 2-byte value. The slot's name is
            // read up to its first zero byte. If the name has no zero byte, or starts with one,
            // the whole response is used. Map keys are the hex form of the name, and the value is
            // the index. The maps are cleared first, so they hold only the slots on the card now.
            aliases.clear();
            revAliases.clear();
            for (i = 0; i < certNum; i++) {
                byte[] tmpData = new byte[2];
                ((Buffer) buffer).clear();
                buffer.putShort(0, (short) i);
                buffer.get(tmpData);

                capdu = new CommandAPDU(0x80, 0x12, 0x21, 0x00, tmpData, 0x0032);
                respApdu = ch.transmit(capdu);

                byte[] slotid = respApdu.getData();
                // Slot bytes 12 34 00 give aSize 2 and the map key "1234".
                aSize = (short) ByteUtils.indexOf(respApdu.getData(), new byte[]{0}, 0);

                if ((aSize == 0) || (aSize == -1)) {
                    aliases.put(Hex.encodeStr(slotid), (byte) i);
                    revAliases.put((byte) i, Hex.encodeStr(slotid));
                } else {
                    byte[] al = new byte[2 + aSize];
                    al[0] = 0x00;
                    al[1] = (byte) aSize;
                    System.arraycopy(slotid, 0, al, 2, aSize);
                    aliases.put(Hex.encodeStr(slotid).substring(0, aSize * 2), (byte) i);
                    revAliases.put((byte) i, Hex.encodeStr(slotid).substring(0, aSize * 2));
                }
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        return aliases;
    }

    /**
     * Probes the slot twice to learn its key type: a GOST key answers the first query, and an RSA
     * key the second, made with a different last byte.
     */
    @Override
    public PrivateKey getKey(String keyAlias) throws KalkanException {
        verifyPin(pin);
            
        try {
            byte[] alias = getAliasAsByteArray(keyAlias);
            // The reference is the length-prefixed alias plus two trailing bytes, both zero for
            // the first query.
            byte[] keyReference = new byte[alias.length + 2];

            System.arraycopy(alias, 0, keyReference, 0, alias.length);

            capdu = new CommandAPDU(0x80, 0x12, 0x24, 0, keyReference);
            respApdu = ch.transmit(capdu);
            
            // On success the one-byte key identifier picks the GOST class; any identifier other
            // than 0x01 or 0x0C is INVALID_PRIVKEY, without trying the RSA query.
            if (respApdu.getSW() == 0x9000) {
                byte[] keyIdentifier = obtainKeyIdentifier(keyReference);
                switch (keyIdentifier[0]) {
                    case 0x01:
                        return new AKGOST34310PrivateKey(this, aliases.get(keyAlias));
                    case 0x0C:
                        return new AKGOST3410_2015PrivateKey(this, aliases.get(keyAlias));
                    default:
                        throw new KalkanException(PCSCCode.INVALID_PRIVKEY);
                }
            }
            
            // Second query: the last reference byte becomes 0x03 and a 0x9000 answer means an RSA
            // key.
            keyReference[alias.length + 1] = 0x03;
            capdu = new CommandAPDU(0x80, 0x12, 0x24, 0, keyReference);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.INVALID_PRIVKEY).set("SW", respApdu.getSW());

            // The returned key objects hold this token and the slot index, so later operations on
            // them go back through sign with that index.
            return new AKRSAPrivateKey(this, aliases.get(keyAlias));
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
    }

    /**
     * Diagnostics go to standard output with a fixed prefix; no logging framework is involved.
     */
    private void debugOut(String message) {
        System.out.println("[EToken5110]> " + message);
    }

    /**
     * alias is the caller's hex slot name, converted to the length-prefixed form the card expects.
     */
    @Override
    public void deleteEntry(String alias) throws KalkanException {
        debugOut("Deleting " + alias);
        
        try {
            byte[] slotid = getAliasAsByteArray(alias);

            capdu = new CommandAPDU(0x80, 0x12, 0x23, 0x00, slotid);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.DELETE_FAILURE).set("SW", respApdu.getSW());
            
        } catch (CardException ex) {
            throw new KalkanException(ex, PCSCCode.CARD_EXCEPTION);
        }
    }

    /**
     * Sends a fixed five-byte command (80 12 26 00 00) with no data field, and reports a refusal
     * under DELETE_FAILURE.
     */
    public void formatAndResetPwd() throws KalkanException {
        debugOut("format eToken5110");
        
        try {
            ResponseAPDU response = ch.transmit(new CommandAPDU(new byte[]{(byte) 0x80, 0x12, 0x26, 0x00, 0x00}));
            
            if (response.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.DELETE_FAILURE).set("SW", response.getSW());            
        } catch (CardException ex) {
            throw new KalkanException(PCSCCode.CARD_EXCEPTION);
        }
    }

    /**
     * Asks for exactly one byte, which getKey reads as the key type.
     */
    private byte[] obtainKeyIdentifier(byte[] keyReference) throws CardException, KalkanException {
        capdu = new CommandAPDU(0x80, 0x11, 0x22, 0x00, keyReference, 0x0001);
        respApdu = ch.transmit(capdu);
        
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_DATA).set("SW", respApdu.getSW());
        
        return respApdu.getData();
    }

    /**
     * Hex-decodes the name and prefixes 0x00 and the byte count, so "1234" becomes 00 02 12 34.
     */
    private static byte[] getAliasAsByteArray(String hexAlias) {
        byte[] aliasArray = Hex.decode(hexAlias);
        
        byte[] alias = new byte[aliasArray.length + 2];
        alias[0] = 0x00;
        alias[1] = (byte) aliasArray.length;
        
        System.arraycopy(aliasArray, 0, alias, 2, aliasArray.length);
        
        return alias;
    }
    
    /**
     * Payload is old PIN length, new PIN length, old PIN bytes, new PIN bytes; the new PIN may be
     * at most 10 bytes.
     */
    @Override
    public void changePin(byte reference, String newPin) throws KalkanException {
        byte[] data;
        
        if (newPin.getBytes().length > 10) {
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE).set("MaxLength", 10);
        }
        
        data = new byte[2 + pin.length() + newPin.length()];

        System.arraycopy(pin.getBytes(), 0, data, 2, pin.length());
        System.arraycopy(newPin.getBytes(), 0, data, 2 + pin.length(), newPin.getBytes().length);
        data[0] = (byte) pin.length();
        data[1] = (byte) newPin.length();
        
        capdu = new CommandAPDU(0x80, 0x10, 0x20, 0x00, data);
        
        try {
            respApdu = ch.transmit(capdu);
        } catch (CardException ex) {
            throw new KalkanException(ex, PCSCCode.CARD_EXCEPTION);
        }
        
        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.CHANGEPIN_FAILURE).set("SW", respApdu.getSW());
        // The stored PIN is replaced only after the card accepts the change, so later verifyPin
        // calls in getKey and generateKeyPair send the new value.
        pin = newPin;
    }

    /**
     * Writes the compressed certificate in chunks of up to 0xE0 (224) bytes; each payload is total
     * length (2 bytes), alias, chunk offset (2 bytes, big-endian), chunk length (1 byte), then the
     * data.
     */
    protected void writeT0Certificate(byte[] gzCert, byte[] alias, short gzCertLength) throws CardException, 
            KalkanException {
        ByteBuffer chunckOffset = ByteBuffer.allocate(2);
        ByteBuffer certLength = ByteBuffer.allocate(2);

        certLength.putShort(gzCertLength);

        short offset = 0;

        // A 500-byte certificate goes as three commands: 224 bytes at offset 0, 224 at offset 224,
        // and 52 at offset 448.
        while (offset <= (gzCertLength - 1)) {
            byte[] tmpData = null;
            
            ((Buffer) chunckOffset).clear();
            chunckOffset.putShort(offset);
            
            // A full chunk payload is 229 plus alias length bytes: 2 + 2 + 1 header bytes around
            // the alias plus 224 data bytes.
            if ((offset + 0xe0) <= gzCertLength) {
                tmpData = new byte[229 + alias.length];
                ((Buffer) certLength).clear();
                certLength.get(tmpData, 0, 2);

                System.arraycopy(alias, 0, tmpData, 2, alias.length);

                ((Buffer) chunckOffset).clear();
                chunckOffset.get(tmpData, 2 + alias.length, 2);

                tmpData[4 + alias.length] = (byte) 0xe0;

                System.arraycopy(gzCert, offset, tmpData, 5 + alias.length, 0xe0);
                offset += 0xe0;
            } else { 
                // The last chunk carries only the remaining bytes and sets offset to the total
                // length, which ends the loop.
                tmpData = new byte[5 + alias.length + (gzCertLength - offset)];
                ((Buffer) certLength).clear();
                certLength.get(tmpData, 0, 2);

                System.arraycopy(alias, 0, tmpData, 2, alias.length);

                ((Buffer) chunckOffset).clear();
                chunckOffset.get(tmpData, 2 + alias.length, 2);

                tmpData[4 + alias.length] = (byte) (gzCertLength - offset);
                System.arraycopy(gzCert, offset, tmpData, 5 + alias.length, (gzCertLength - offset));
                offset = gzCertLength;
            }

            // P2 0x05 is used for each chunk.
            capdu = new CommandAPDU(0x80, 0x12, 0x27, 0x05, tmpData);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to write certificate", PCSCCode.WRITE_BINARY);
        }
    }

    /**
     * First asks for the stored size with the alias plus two zero bytes, then reads in chunks of
     * up to 224 bytes, each request being alias, 2-byte big-endian offset and 1-byte count.
     */
    protected byte[] readT0Certificate(byte[] alias) throws CardException, KalkanException {
        byte[] cert = null;
        byte[] tmpData = new byte[2 + alias.length];

        System.arraycopy(alias, 0, tmpData, 0, alias.length);

        capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x05, tmpData);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException("Failed to get cert size", PCSCCode.READ_BINARY);
        
        // The size is the first two response bytes read as a big-endian short.
        ByteBuffer certSizeBuff = ByteBuffer.allocate(2);
        certSizeBuff.put(respApdu.getData(), 0, 2);
        ((Buffer) certSizeBuff).clear();

        short certSize = certSizeBuff.getShort();

        cert = new byte[certSize];

        ByteBuffer chunckOffset = ByteBuffer.allocate(2);
        // The request buffer is reused for each chunk; only its offset and count bytes change
        // between requests.
        tmpData = new byte[3 + alias.length];
        short i = 0;

        while (i < certSize) {
            System.arraycopy(alias, 0, tmpData, 0, alias.length);

            ((Buffer) chunckOffset).clear();
            // chunckOffset starts as zeros and afterwards holds the offset written at the end of
            // the previous pass, so each request names the next unread byte.
            chunckOffset.get(tmpData, alias.length, 2);

            // A 300-byte certificate is read as 224 bytes at offset 0 and then 76 at offset 224.
            if ((i + 0xe0) <= certSize) {
                tmpData[2 + alias.length] = (byte) 0xe0;
            } else {
                tmpData[2 + alias.length] = (byte) (certSize - i);
            }


            capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x05, tmpData);
            respApdu = ch.transmit(capdu);
            
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to read certificate", PCSCCode.READ_BINARY).set("SW", respApdu.getSW());
            
            byte[] certChunk = respApdu.getData();
            if (certChunk == null) {
                continue;
            }

            // The offset moves by the number of bytes actually returned, not the number requested,
            // so a shorter reply is followed by a request for the rest.
            int certChunckSize = certChunk.length;
            System.arraycopy(certChunk, 0, cert, i, certChunckSize);
            i += certChunckSize;

            ((Buffer) chunckOffset).clear();
            chunckOffset.putShort(i);
        }

        return cert;
    }

    /**
     * The protocol string comes from the connected Card and decides between the chunked T=0 paths
     * and the single extended-length T=1 paths.
     */
    private boolean isT0() {
        return "T=0".equals(sc.getProtocol());
    }
}
