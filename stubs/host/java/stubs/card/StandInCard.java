// Stands in for a smart card in its reader (javax.smartcardio Card, CardChannel, CardTerminal): the PIN with
// its retry counter, and key pairs made and used with BouncyCastle. Subclasses answer their driver's APDUs.
package stubs.card;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.util.BigIntegers;

abstract class StandInCard extends Card {

    static final SecureRandom RANDOM = new SecureRandom();
    private static final int TRIES = 3;

    final CardTerminal terminal;
    final byte[] serial = new byte[8];
    boolean verified;
    private final String factoryPin;
    private byte[] pin;
    private int tries = TRIES;

    private final CardChannel channel = new CardChannel() {
        @Override
        public Card getCard() {
            return StandInCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            // Answers even after disconnect, with no connection check, unlike javax.smartcardio,
            // where transmit throws IllegalStateException once the card is disconnected.
            return answer(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            // The ByteBuffer form is not supported in this stub, unlike javax.smartcardio, which
            // sends the command and returns the number of response bytes written.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    };

    StandInCard(String reader, String pin) {
        factoryPin = pin;
        factoryReset();
        RANDOM.nextBytes(serial);
        terminal = new CardTerminal() {
            @Override
            public String getName() {
                return reader;
            }

            @Override
            public Card connect(String protocol) throws CardException {
                if (!protocol.equals("*") && !protocol.equals(getProtocol())) throw new CardException(protocol);
                open();
                return StandInCard.this;
            }

            @Override
            public boolean isCardPresent() {
                return true;
            }

            @Override
            public boolean waitForCardPresent(long timeout) {
                return true;
            }

            @Override
            public boolean waitForCardAbsent(long timeout) {
                // Returns false at once, whatever the timeout. In javax.smartcardio a present card
                // makes this wait until removal or until the timeout ends, and a timeout of 0
                // means no limit.
                return false;
            }
        };
    }

    /** Answers one command. */
    abstract ResponseAPDU answer(CommandAPDU command);

    /** Starts a session: the PIN is not verified. */
    void open() {
        verified = false;
    }

    /** Checks a PIN: 9000, 63Cx with x tries left, or 6983 once none are left. */
    int verify(byte[] given) {
        if (tries == 0) return 0x6983;
        verified = Arrays.equals(given, pin);
        tries = verified ? TRIES : tries - 1;
        return verified ? 0x9000 : tries == 0 ? 0x6983 : 0x63C0 | tries;
    }

    /** The PIN status without a try: 9000 when verified, else as verify. */
    int pinStatus() {
        return tries == 0 ? 0x6983 : verified ? 0x9000 : 0x63C0 | tries;
    }

    void setPin(byte[] newPin) {
        pin = newPin;
    }

    /** Restores the PIN the card was made with and its tries. */
    void factoryReset() {
        pin = factoryPin.getBytes(StandardCharsets.UTF_8);
        tries = TRIES;
        verified = false;
    }

    static ResponseAPDU sw(int sw) {
        return new ResponseAPDU(new byte[] {(byte) (sw >> 8), (byte) sw});
    }

    static ResponseAPDU ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return new ResponseAPDU(r);
    }

    static AsymmetricCipherKeyPair rsa(int bits) {
        RSAKeyPairGenerator g = new RSAKeyPairGenerator();
        g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits, 112));
        return g.generateKeyPair();
    }

    /** A GOST R 34.10-2012 key pair, 256 or 512 bits. */
    static AsymmetricCipherKeyPair gost(boolean long512) {
        String curve = long512 ? "Tc26-Gost-3410-12-512-paramSetA" : "Tc26-Gost-3410-12-256-paramSetA";
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(new ECDomainParameters(ECGOST3410NamedCurves.getByNameX9(curve)), RANDOM));
        return g.generateKeyPair();
    }

    static boolean isRsa(AsymmetricCipherKeyPair keys) {
        return keys.getPublic() instanceof RSAKeyParameters;
    }

    /** Key length in bytes: the modulus, or one GOST coordinate. */
    static int size(AsymmetricCipherKeyPair keys) {
        return isRsa(keys) ? (((RSAKeyParameters) keys.getPublic()).getModulus().bitLength() + 7) / 8
                : ((ECPublicKeyParameters) keys.getPublic()).getParameters().getCurve().getFieldSize() / 8;
    }

    /** The public key big-endian: RSA modulus, or GOST X || Y. */
    static byte[] publicKey(AsymmetricCipherKeyPair keys) {
        int n = size(keys);
        if (isRsa(keys)) return BigIntegers.asUnsignedByteArray(n, ((RSAKeyParameters) keys.getPublic()).getModulus());
        var q = ((ECPublicKeyParameters) keys.getPublic()).getQ().normalize();
        return join(BigIntegers.asUnsignedByteArray(n, q.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(n, q.getAffineYCoord().toBigInteger()));
    }

    /**
     * Signs input, which must be key-sized: RSA raises the padded block to the private exponent; GOST signs a hash
     * and gives s || r big-endian. Null when input is not key-sized.
     */
    static byte[] sign(AsymmetricCipherKeyPair keys, byte[] input) {
        int n = size(keys);
        if (input.length != n) return null;
        if (isRsa(keys)) {
            RSAEngine rsa = new RSAEngine();
            rsa.init(true, keys.getPrivate());
            return rsa.processBlock(input, 0, n);
        }
        ECGOST3410Signer gost = new ECGOST3410Signer();
        gost.init(true, new ParametersWithRandom(keys.getPrivate(), RANDOM));
        BigInteger[] rs = gost.generateSignature(input);
        return join(BigIntegers.asUnsignedByteArray(n, rs[1]), BigIntegers.asUnsignedByteArray(n, rs[0]));
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    public ATR getATR() {
        return new ATR(new byte[] {0x3B, 0x00});
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("No logical channels");
    }

    /**
     * Exclusive access is a no-op in this stub. In javax.smartcardio this takes exclusive access,
     * and endExclusive throws IllegalStateException when that access was not held.
     */
    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("No control commands");
    }

    /** Ends the session. */
    @Override
    public void disconnect(boolean reset) {
        // Only ends the PIN session and ignores reset, so the card and channel stay usable. After
        // disconnect, javax.smartcardio raises IllegalStateException on later calls that reach the
        // card.
        verified = false;
    }
}
