// Stand-in for the bundled crypto library's CMSSignedDataGenerator: BouncyCastle's does the work.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Builds SignedData; signers are added when generate names the provider.
 */
public class CMSSignedDataGenerator {
    private static final Map<String, String> DIGESTS = Map.of(
            "2.16.840.1.101.3.4.2.1", "SHA256",
            "1.2.643.7.1.1.2.2", "GOST3411-2012-256",
            "1.2.643.7.1.1.2.3", "GOST3411-2012-512");
    private final org.bouncycastle.cms.CMSSignedDataGenerator gen =
            new org.bouncycastle.cms.CMSSignedDataGenerator();
    private final List<Object[]> signers = new ArrayList<>();

    /**
     * Adds a signer; the signature algorithm follows the digest (SHA-256, GOST 34.11-2012) and
     * the key (RSA, GOST 34.10-2012 of the digest's size).
     */
    public void addSigner(PrivateKey key, X509Certificate cert, String digestOid) {
        signers.add(new Object[] {key, cert, digestOid});
    }

    public void addCertificatesAndCRLs(CertStore store) throws GeneralSecurityException, CMSException {
        gen.addCertificates(new JcaCertStore(store.getCertificates(null)));
        gen.addCRLs(new JcaCRLStore(store.getCRLs(null)));
    }

    public CMSSignedData generate(CMSProcessableByteArray content, boolean encapsulate, String provider)
            throws GeneralSecurityException, OperatorCreationException, CMSException {
        for (Object[] s : signers) {
            PrivateKey key = (PrivateKey) s[0];
            String digest = DIGESTS.get((String) s[2]);
            if (digest == null) throw new NoSuchAlgorithmException("Unsupported digest " + s[2]);
            String keyAlg = key.getAlgorithm().contains("GOST")
                    ? "ECGOST3410-2012-" + digest.substring(digest.length() - 3) : key.getAlgorithm();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .build(new JcaContentSignerBuilder(digest + "WITH" + keyAlg)
                            .setProvider(provider).build(key), (X509Certificate) s[1]));
        }
        signers.clear();
        return new CMSSignedData(gen.generate(content.content, encapsulate));
    }
}
