// Example: the EToken5110 and Kaztoken drivers on the stand-in cards (stubs/host/java/stubs/card), then
// SubjectKeyIdentifierStructure from a certificate's extension value and from its public key.
// Run: mvn -q test-compile exec:java -Dexec.mainClass=TokenExample

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken5110;
import kz.gov.quaberex.kalkan.pcsc.tokens.Kaztoken;
import kz.gov.quaberex.kalkan.x509.extension.SubjectKeyIdentifierStructure;
import stubs.card.StandInCards;

public class TokenExample {

    private static final String NEW_PIN = "5678";
    /**
     * Issuer key pair for certificate(); main() creates it before the first run() because every
     * certificate is signed with its private key.
     */
    private static KeyPair ca;

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // Called before any reader is opened.
        StandInCards.install();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        ca = g.generateKeyPair();

        // EToken5110 names entries by the hex of their alias bytes.
        X509Certificate cert = run(StandInCards.ETOKEN, "RSA", Hex.toHexString("signing key".getBytes()));
        // Kaztoken takes the alias as plain text. Its certificate is not kept, so the key
        // identifier check below uses the RSA certificate from the first run.
        run(StandInCards.KAZTOKEN, "GOST", "signing key");

        System.out.println("== SubjectKeyIdentifierStructure");
        // getExtensionValue returns the extension's DER OCTET STRING wrapper, not the bare
        // identifier. certificate() computed that identifier from the same key, so "same" shows
        // whether both ways agree.
        byte[] fromExtension = new SubjectKeyIdentifierStructure(
                cert.getExtensionValue(Extension.subjectKeyIdentifier.getId())).getKeyIdentifier();
        byte[] fromKey = new SubjectKeyIdentifierStructure(cert.getPublicKey()).getKeyIdentifier();
        System.out.println("from the extension value: " + Hex.toHexString(fromExtension));
        System.out.println("from the public key:      " + Hex.toHexString(fromKey));
        System.out.println("same: " + Arrays.equals(fromExtension, fromKey));
    }

    /** One driver through its jobs; returns the certificate written to the token. */
    private static X509Certificate run(String reader, String mechanism, String alias) throws Exception {
        System.out.println("== " + reader);
        AKToken token = open(reader, StandInCards.PIN);
        System.out.println("token id: " + token.getTokenId());
        System.out.println("aliases: " + token.getAliases());
        // The driver returns a byte index that the later getPublicKey and sign calls address; RSA
        // keys are requested at 2048 bits and GOST keys at 256.
        byte index = token.generateKeyPair(mechanism, alias, false, mechanism.equals("RSA") ? 2048 : 256);
        System.out.println("generated " + mechanism + " key " + index + "; aliases: " + token.getAliases());
        System.out.println("key: " + token.getKey(alias).getClass().getSimpleName());

        // publicKey() rebuilds a JCA key from the driver's raw bytes, so BC can verify without the
        // token.
        PublicKey publicKey = publicKey(mechanism, token.getPublicKey(mechanism, index));
        byte[] document = "A document to sign".getBytes();
        // The token signs a prepared hash, not the document, while the verifier hashes the
        // document itself. Verification therefore succeeds only if toSign() produced exactly what
        // that algorithm expects.
        byte[] signature = token.sign(mechanism, toSign(mechanism, document), index);
        Signature verifier = Signature.getInstance(mechanism.equals("RSA") ? "SHA256withRSA" : "ECGOST3410-2012-256", "BC");
        verifier.initVerify(publicKey);
        verifier.update(document);
        System.out.println("signature " + Hex.toHexString(signature, 0, 16) + "... verifies: " + verifier.verify(signature));

        X509Certificate cert = certificate(publicKey);
        token.setCertificate(alias, cert.getEncoded());
        // The DER encoding written under the alias is compared byte for byte with what the token
        // hands back.
        System.out.println("certificate read back equal: " + Arrays.equals(cert.getEncoded(), token.getCertificate(alias)));
        byte[] random = token.getRandom(16);
        // A null result is treated as a driver without random support rather than as an error.
        System.out.println("random: " + (random == null ? "none from this driver" : Hex.toHexString(random)));

        token.deleteEntry(alias);
        token.changePin((byte) 2, NEW_PIN);
        token.disconnect();
        try {
            // Expected to throw; the message prints only when the driver refuses the old PIN.
            open(reader, StandInCards.PIN);
        } catch (KalkanException e) {
            System.out.println("old PIN refused: " + e.getMessage());
        }
        token = open(reader, NEW_PIN);
        System.out.println("new PIN accepted; aliases after delete: " + token.getAliases());
        // Only EToken5110 offers formatAndResetPwd; after it runs, StandInCards.PIN opens the
        // token again.
        if (token instanceof EToken5110) {
            ((EToken5110) token).formatAndResetPwd();
            token.disconnect();
            System.out.println("formatted; first PIN accepted again: " + open(reader, StandInCards.PIN).getAliases());
        }
        token.disconnect();
        return cert;
    }

    private static AKToken open(String reader, String pin) throws KalkanException {
        // Any reader other than StandInCards.ETOKEN gets the Kaztoken driver.
        return reader.equals(StandInCards.ETOKEN) ? new EToken5110(reader, pin) : new Kaztoken(reader, pin);
    }

    /** What the token signs: an RSA DigestInfo of SHA-256, or the GOST R 34.11-2012 hash. */
    private static byte[] toSign(String mechanism, byte[] document) throws Exception {
        // GOST gets the bare 32-byte GOST3411-2012-256 hash. RSA gets a 51-byte DER DigestInfo (a
        // 19-byte SHA-256 header plus the 32-byte hash), which is the input a PKCS#1 v1.5
        // signature wraps and SHA256withRSA checks for.
        if (!mechanism.equals("RSA")) return MessageDigest.getInstance("GOST3411-2012-256", "BC").digest(document);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(document);
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
    }

    /** The raw public key as the drivers return it: RSA modulus (exponent 65537), or GOST X || Y. */
    private static PublicKey publicKey(String mechanism, byte[] raw) throws Exception {
        // The modulus is read as unsigned so a top bit of 1 doesn't make it negative; the exponent
        // is fixed at 65537, not read from the token.
        if (mechanism.equals("RSA"))
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, raw), BigInteger.valueOf(65537)));
        ECNamedCurveParameterSpec curve = ECGOST3410NamedCurveTable.getParameterSpec("Tc26-Gost-3410-12-256-paramSetA");
        // The bytes are split evenly: 64 raw bytes give X from bytes 0–31 and Y from bytes 32–63,
        // each read as unsigned.
        int half = raw.length / 2;
        var point = curve.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(raw, half)),
                new BigInteger(1, Arrays.copyOfRange(raw, half, raw.length)));
        return KeyFactory.getInstance("ECGOST3410-2012", "BC").generatePublic(new ECPublicKeySpec(point, curve));
    }

    /** A certificate for the token's key, issued by a key made here. */
    private static X509Certificate certificate(PublicKey subjectKey) throws Exception {
        X500Name name = new X500Name("CN=Token example");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds and validity lasts one day. The issuer
        // name is fixed, and the certificate is always signed SHA256withRSA with the ca key,
        // whatever the subject key's type.
        var builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Example CA"), BigInteger.valueOf(now),
                new Date(now), new Date(now + 86_400_000L), name, subjectKey)
                .addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectKey));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }
}
