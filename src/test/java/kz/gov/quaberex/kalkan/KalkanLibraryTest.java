/*
 * Tests the KALKAN provider together with CmsPayload. For an RSA key and a 256-bit GOST key, it
 * builds a self-signed certificate, encodes attached and detached CMS, and checks that each
 * verifies and that flipping one bit of the signed content makes verification fail. A second test
 * checks that SubjectKeyIdentifierStructure reads the same identifier from the certificate's
 * extension as it computes from the public key. The provider is registered once, before any test
 * runs.
 */
package kz.gov.quaberex.kalkan;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.x509.extension.SubjectKeyIdentifierStructure;
import kz.renlelia.signer.crypto.CmsPayload;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The library stand-in: CMS made by the app's CmsPayload, and both forms of the key identifier. */
public class KalkanLibraryTest {
    /**
     * ISO-8859-1 maps each char to exactly one byte, which the attached tamper step relies on.
     */
    private static final byte[] DATA = "original document".getBytes(StandardCharsets.ISO_8859_1);

    @BeforeClass
    public static void register() {
        if (Security.getProvider("KALKAN") == null) Security.addProvider(new KalkanProvider());
    }

    @Test
    public void cmsFromPayloadVerifiesAndTamperingFails() throws Exception {
        check(pair("RSA", null), "SHA256withRSA", "2.16.840.1.101.3.4.2.1");
        check(pair("ECGOST3410-2012", "Tc26-Gost-3410-12-256-paramSetA"),
                "GOST3411-2012-256withECGOST3410-2012-256", "1.2.643.7.1.1.2.2");
    }

    @Test
    public void keyIdentifierFromExtensionMatchesPublicKey() throws Exception {
        X509Certificate cert = cert(pair("RSA", null), "SHA256withRSA");
        byte[] fromExtension = new SubjectKeyIdentifierStructure(
                cert.getExtensionValue(Extension.subjectKeyIdentifier.getId())).getKeyIdentifier();
        assertArrayEquals(fromExtension,
                new SubjectKeyIdentifierStructure(cert.getPublicKey()).getKeyIdentifier());
    }

    private static void check(KeyPair kp, String sigAlg, String digestOid) throws Exception {
        X509Certificate cert = cert(kp, sigAlg);
        for (boolean attached : new boolean[] {true, false}) {
            // Java reaches the Kotlin object CmsPayload through its INSTANCE field.
            byte[] cms = CmsPayload.INSTANCE.encode(kp.getPrivate(), cert, digestOid, DATA, attached);
            // Only attached CMS carries the content, so getSignedContent() is null exactly in the
            // detached case.
            assertEquals(attached, new CMSSignedData(cms).getSignedContent() != null);
            assertTrue(verify(cms, attached ? null : DATA));
            byte[] original = DATA.clone();
            if (attached) {
                // Decoding as ISO-8859-1 keeps one char per byte, so the string index of
                // "original" is the byte offset of the embedded content; flipping its low bit
                // turns 'o' into 'n'.
                cms[new String(cms, StandardCharsets.ISO_8859_1).indexOf("original")] ^= 1;
            } else {
                // In the detached case the CMS stays intact, and a copy of the data with its first
                // byte flipped is supplied instead.
                original[0] ^= 1;
            }
            assertFalse(verify(cms, attached ? null : original));
        }
    }

    private static boolean verify(byte[] cms, byte[] original) throws Exception {
        // Detached CMS needs the content supplied separately; attached CMS verifies the content it
        // carries.
        CMSSignedData signed = original == null ? new CMSSignedData(cms)
                : new CMSSignedData(new CMSProcessableByteArray(original), cms);
        SignerInformation info = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is looked up by its signer identifier among the certificates
        // embedded in the CMS.
        X509Certificate cert = (X509Certificate) signed.getCertificatesAndCRLs("Collection", "KALKAN")
                .getCertificates(info.getSID()).iterator().next();
        return info.verify(cert, "KALKAN");
    }

    private static KeyPair pair(String alg, String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, "KALKAN");
        // RSA keeps the provider's default parameters, while GOST needs the named curve.
        if (curve != null) g.initialize(new ECGenParameterSpec(curve));
        return g.generateKeyPair();
    }

    private static X509Certificate cert(KeyPair kp, String sigAlg) throws Exception {
        X500Name name = new X500Name("CN=Test Signer");
        // The certificate is self-signed: subject and issuer share one name, the serial is 1, and
        // it is valid for 24 hours (86_400_000 ms) from now, with a subject key identifier made
        // from the public key.
        return new JcaX509CertificateConverter().setProvider("KALKAN").getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                        new Date(System.currentTimeMillis() + 86_400_000L), name, kp.getPublic())
                        .addExtension(Extension.subjectKeyIdentifier, false,
                                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()))
                        .build(new JcaContentSignerBuilder(sigAlg).setProvider("KALKAN").build(kp.getPrivate())));
    }
}
