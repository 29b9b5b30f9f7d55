// Stand-in for the bundled crypto library's SignerInformation: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * One signer of a SignedData.
 */
public class SignerInformation {
    private final org.bouncycastle.cms.SignerInformation info;

    SignerInformation(org.bouncycastle.cms.SignerInformation info) {
        this.info = info;
    }

    /** Selects the signer's certificate by issuer and serial number or by key identifier. */
    public X509CertSelector getSID() {
        return new JcaX509CertSelectorConverter().getCertSelector(info.getSID());
    }

    /** True when the signature over the signed content verifies with the certificate's key. */
    public boolean verify(X509Certificate cert, String provider) throws OperatorCreationException, CMSException {
        try {
            return info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
        } catch (CMSSignerDigestMismatchException e) {
            return false;
        }
    }
}
