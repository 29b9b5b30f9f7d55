// Stand-in for the bundled crypto library's CMSSignedData: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * A parsed CMS SignedData, optionally paired with the original of a detached signature.
 */
public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData data;

    CMSSignedData(org.bouncycastle.cms.CMSSignedData data) {
        this.data = data;
    }

    public CMSSignedData(byte[] encoded) throws CMSException {
        this(new org.bouncycastle.cms.CMSSignedData(encoded));
    }

    /** A detached signature checked over the given original. */
    public CMSSignedData(CMSProcessableByteArray content, byte[] encoded) throws CMSException {
        this(new org.bouncycastle.cms.CMSSignedData(content.content, encoded));
    }

    /** The signed content, or null when the signature is detached and no original was given. */
    public CMSProcessableByteArray getSignedContent() {
        CMSTypedData content = data.getSignedContent();
        return content == null ? null : new CMSProcessableByteArray(content);
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(data.getSignerInfos());
    }

    /** The certificates and CRLs the CMS carries, as a CertStore of the given type. */
    public CertStore getCertificatesAndCRLs(String type, String provider) throws GeneralSecurityException {
        List<Object> items = new ArrayList<>();
        JcaX509CertificateConverter certs = new JcaX509CertificateConverter().setProvider(provider);
        for (X509CertificateHolder cert : data.getCertificates().getMatches(null)) {
            items.add(certs.getCertificate(cert));
        }
        JcaX509CRLConverter crls = new JcaX509CRLConverter().setProvider(provider);
        for (X509CRLHolder crl : data.getCRLs().getMatches(null)) {
            items.add(crls.getCRL(crl));
        }
        return CertStore.getInstance(type, new CollectionCertStoreParameters(items), provider);
    }

    public byte[] getEncoded() throws IOException {
        return data.getEncoded();
    }
}
