// Stand-in for the bundled crypto library's SubjectKeyIdentifier: BouncyCastle computes it.
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;

/**
 * The SubjectKeyIdentifier extension: SubjectKeyIdentifier ::= OCTET STRING.
 */
public class SubjectKeyIdentifier {
    private final byte[] keyId;

    public SubjectKeyIdentifier(ASN1OctetString keyId) {
        this.keyId = keyId.getOctets();
    }

    /** The SHA-1 of the subjectPublicKey bits (RFC 5280, 4.2.1.2, method 1). */
    public SubjectKeyIdentifier(SubjectPublicKeyInfo info) {
        keyId = new BcX509ExtensionUtils().createSubjectKeyIdentifier(info.info).getKeyIdentifier();
    }

    public byte[] getKeyIdentifier() {
        return keyId.clone();
    }

    public ASN1OctetString toASN1Object() {
        return new ASN1OctetString(keyId);
    }
}
