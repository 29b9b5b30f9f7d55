/*
 * Exercises the EToken5110 and Kaztoken drivers against the ETOKEN and KAZTOKEN cards that
 * install() puts in place: key generation, signing, certificate storage, PIN counting, formatting
 * and refusal codes. Each Open lambda builds a new driver, so every with(pin) call is a fresh
 * session. job() runs a whole key life cycle. refused() expects a KalkanException with a given
 * code and message part. publicKey() rebuilds the token's public key so its signatures can be
 * checked.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import static kz.gov.quaberex.kalkan.exception.PCSCCode.*;
import static org.junit.Assert.*;
import static stubs.card.StandInCards.*;

import java.math.BigInteger;
import java.security.*;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.Before;
import org.junit.Test;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.*;

/** Both drivers on the stand-in cards (stubs.card). */
public class TokensTest {

    interface Act {
        Object with(String pin) throws Exception;
    }

    interface Open extends Act {
        AKToken with(String pin) throws Exception;
    }

    private final Open etoken = pin -> new EToken5110(ETOKEN, pin), kaztoken = pin -> new Kaztoken(KAZTOKEN, pin);

    @Before
    public void cards() {
        // job() asks the BC provider by name, and adding the provider again in later tests has no
        // effect.
        Security.addProvider(new BouncyCastleProvider());
        install();
    }

    @Test
    public void eToken5110DoesTheJob() throws Exception {
        job(etoken, "RSA", "6b31", AKRSAPrivateKey.class);
        job(etoken, "GOST512", "6b32", AKGOST3410_2015PrivateKey.class);
        // job() left the PIN at 4321, so this open relies on install() restoring the cards. A new
        // key has no certificate yet, hence the read refusal.
        install();
        AKToken t = etoken.with(PIN);
        t.generateKeyPair("GOST", "6b", false, 0);
        refused(pin -> t.getCertificate("6b"), PIN, READ_BINARY, "SW=6A82");
    }

    @Test
    public void kaztokenDoesTheJob() throws Exception {
        job(kaztoken, "GOST", "key", AKGOST34310PrivateKey.class);
    }

    @Test
    public void kaztokenCountsTriesDownThenBlocksThePin() {
        refused(kaztoken, "0000", WRONG_PIN, "RetryCount=2");
        refused(kaztoken, "0000", WRONG_PIN, "RetryCount=1");
        // The third wrong PIN blocks the card, and from then on even the right PIN gets
        // BLOCKED_PIN.
        refused(kaztoken, "0000", BLOCKED_PIN, "");
        refused(kaztoken, PIN, BLOCKED_PIN, "");
    }

    @Test
    public void eToken5110BlockedUntilFormatted() throws Exception {
        etoken.with(PIN).generateKeyPair("GOST", "6b", false, 0);
        for (int i = 0; i < 3; i++) refused(etoken, "0000", WRONG_PIN, "");
        // Here the block still shows as WRONG_PIN, with the card's status word in the message. A
        // null PIN then reaches the card for formatting.
        refused(etoken, PIN, WRONG_PIN, "SW=6983");
        ((EToken5110) etoken.with(null)).formatAndResetPwd();
        // Formatting wipes the keys and makes PIN valid again.
        assertTrue(etoken.with(PIN).getAliases().isEmpty());
    }

    @Test
    public void wrongCardOrReaderRefused() {
        refused(pin -> new EToken5110(KAZTOKEN, pin), PIN, NOT_ETOKEN5110, "");
        refused(pin -> new Kaztoken(ETOKEN, pin), PIN, NOT_KAZTOKEN, "");
        refused(pin -> new Kaztoken("none", pin), PIN, CARD_EXCEPTION, "none");
    }

    @Test
    public void aliasTakenRefused() throws Exception {
        etoken.with(PIN).generateKeyPair("GOST", "6b", false, 0);
        // Both drivers refuse a second key under the same alias, but under different codes.
        refused(pin -> etoken.with(pin).generateKeyPair("GOST", "6b", false, 0), PIN, GENKEYPAIR_FAILURE, "exists");
        kaztoken.with(PIN).generateKeyPair("GOST", "k", false, 0);
        refused(pin -> kaztoken.with(pin).generateKeyPair("GOST", "k", false, 0), PIN, UPDATE_MAP_FAILURE, "exists");
    }

    /** Generate, key, public key, sign and verify, certificate round trip, PIN change, delete, old PIN refused. */
    private static void job(Open open, String mech, String alias, Class<?> keyType) throws Exception {
        install();
        AKToken t = open.with(PIN);
        // The returned byte is the key handle that getPublicKey and sign take.
        byte i = t.generateKeyPair(mech, alias, false, 2048);
        assertEquals(keyType, t.getKey(alias).getClass());
        boolean rsa = mech.equals("RSA");
        String bits = mech.equals("GOST512") ? "512" : "256";
        byte[] doc = {1, 2, 3}, hash = MessageDigest.getInstance(rsa ? "SHA-256" : "GOST3411-2012-" + bits, "BC").digest(doc);
        Signature v = Signature.getInstance(rsa ? "SHA256withRSA" : "ECGOST3410-2012-" + bits, "BC");
        v.initVerify(publicKey(bits, t.getPublicKey(mech, i)));
        v.update(doc);
        // RSA signs a DER DigestInfo, which is 19 bytes of SHA-256 identifier plus the 32-byte
        // hash, as SHA256withRSA verification expects. GOST signs the bare hash.
        assertTrue(v.verify(t.sign(mech, rsa ? new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded() : hash, i)));
        byte[] cert = new byte[1000];
        new Random(1).nextBytes(cert);
        t.setCertificate(alias, cert);
        assertArrayEquals(cert, t.getCertificate(alias));
        t.changePin((byte) 2, "4321");
        assertEquals(keyType, t.getKey(alias).getClass());
        t.deleteEntry(alias);
        assertTrue(t.getAliases().isEmpty());
        // The old PIN must now fail, which costs one try before 4321 opens the token.
        refused(open, PIN, WRONG_PIN, "");
        assertTrue(open.with("4321").getAliases().isEmpty());
    }

    private static PublicKey publicKey(String bits, byte[] raw) throws Exception {
        // A 256-byte value means a 2048-bit RSA modulus with exponent 65537. Anything else is a
        // GOST point, with X and Y as big-endian halves, e.g. 64 bytes split 32/32 for 256-bit
        // keys.
        if (raw.length == 256)
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, raw), BigInteger.valueOf(65537)));
        ECNamedCurveParameterSpec c = ECGOST3410NamedCurveTable.getParameterSpec("Tc26-Gost-3410-12-" + bits + "-paramSetA");
        int h = raw.length / 2;
        return KeyFactory.getInstance("ECGOST3410-2012", "BC").generatePublic(new ECPublicKeySpec(c.getCurve().createPoint(
                new BigInteger(1, Arrays.copyOf(raw, h)), new BigInteger(1, Arrays.copyOfRange(raw, h, raw.length))), c));
    }

    private static void refused(Act open, String pin, PCSCCode code, String detail) {
        try {
            open.with(pin);
            // fail() throws an Error, not an Exception, so it escapes the catch. An empty detail
            // matches any message.
            fail("not refused");
        } catch (Exception e) {
            assertEquals(code, ((KalkanException) e).getCode());
            assertTrue(e.getMessage(), e.getMessage().contains(detail));
        }
    }
}
