// Stand-in for the bundled crypto library's ASN1Sequence: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.asn1;

import java.io.IOException;

/**
 * A SEQUENCE.
 */
public class ASN1Sequence {
    private final org.bouncycastle.asn1.ASN1Sequence seq;

    ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
        this.seq = seq;
    }

    public byte[] getEncoded() throws IOException {
        return seq.getEncoded();
    }
}
