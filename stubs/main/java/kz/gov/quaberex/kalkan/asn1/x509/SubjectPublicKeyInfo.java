// Stand-in for the bundled crypto library's SubjectPublicKeyInfo: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.asn1.x509;

import java.io.IOException;

import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;

/**
 * A public key with its algorithm, as certificates carry it.
 */
public class SubjectPublicKeyInfo {
    final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

    public SubjectPublicKeyInfo(ASN1Sequence seq) throws IOException {
        info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(seq.getEncoded());
    }
}
