// Stands in for the bundled crypto library's AKToken: the base of the smart-card token drivers
// (reader and PIN, the javax.smartcardio connection, ISO READ/UPDATE BINARY).
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

public abstract class AKToken {

    /** Largest chunk one READ/UPDATE BINARY command carries. */
    private static final int CHUNK = 0xE0;

    protected final String reader;
    protected String pin;
    protected String tokenId;
    protected Card sc;
    protected CardChannel ch;
    protected CommandAPDU capdu;
    protected ResponseAPDU respApdu;

    protected AKToken(String reader, String pin) {
        this.reader = reader;
        this.pin = pin;
    }

    /** Connects to the card in the reader named at construction, in whichever PC/SC provider has it. */
    protected void connect() throws KalkanException {
        try {
            for (Provider provider : Security.getProviders()) {
                if (provider.getService("TerminalFactory", "PC/SC") == null) continue;
                CardTerminal terminal;
                try {
                    terminal = TerminalFactory.getInstance("PC/SC", null, provider).terminals().getTerminal(reader);
                } catch (NoSuchAlgorithmException unavailable) {
                    continue;
                }
                if (terminal != null) {
                    sc = terminal.connect("*");
                    ch = sc.getBasicChannel();
                    return;
                }
            }
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }
        throw new KalkanException("No reader", PCSCCode.CARD_EXCEPTION).set("Reader", reader);
    }

    public String getTokenId() {
        return tokenId;
    }

    /** Reads length bytes of the selected file from offset. */
    protected byte[] readBinary(short offset, short length) throws CardException, KalkanException {
        byte[] data = new byte[length];
        for (int done = 0; done < length; ) {
            int at = offset + done;
            capdu = new CommandAPDU(0x00, 0xB0, at >> 8, at & 0xFF, Math.min(length - done, CHUNK));
            respApdu = ch.transmit(capdu);
            byte[] part = respApdu.getData();
            if (respApdu.getSW() != 0x9000 || part.length == 0 || part.length > length - done)
                throw new KalkanException(PCSCCode.READ_BINARY).set("SW", respApdu.getSW());
            System.arraycopy(part, 0, data, done, part.length);
            done += part.length;
        }
        return data;
    }

    /** Writes the first length bytes of data into the selected file at offset. */
    protected void writeBinary(byte[] data, short offset, short length) throws CardException, KalkanException {
        for (int done = 0; done < length; done += CHUNK) {
            int at = offset + done;
            byte[] part = java.util.Arrays.copyOfRange(data, done, Math.min(length, done + CHUNK));
            capdu = new CommandAPDU(0x00, 0xD6, at >> 8, at & 0xFF, part);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.WRITE_BINARY).set("SW", respApdu.getSW());
        }
    }

    protected abstract void verifyPin(String pin) throws KalkanException;

    public abstract void disconnect();

    public abstract Map getAliases() throws KalkanException;

    public abstract byte generateKeyPair(String algorithm, String alias, boolean exportable, int keySize)
            throws KalkanException;

    public abstract PrivateKey getKey(String alias) throws KalkanException;

    public abstract byte[] getPublicKey(String algorithm, byte index) throws KalkanException;

    public abstract byte[] sign(String algorithm, byte[] data, byte index) throws KalkanException;

    public abstract void setCertificate(String alias, byte[] cert) throws KalkanException;

    public abstract byte[] getCertificate(String alias) throws KalkanException;

    public abstract void deleteEntry(String alias) throws KalkanException;

    public abstract void changePin(byte reference, String newPin) throws KalkanException;

    public abstract byte[] getRandom(int length);
}
