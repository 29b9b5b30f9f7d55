// Stand-in for the bundled crypto library's ASN1InputStream: BouncyCastle parses.
package kz.gov.quaberex.kalkan.asn1;

import java.io.IOException;

/**
 * Reads DER objects; sequences and octet strings come back as this library's types.
 */
public class ASN1InputStream {
    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(byte[] bytes) {
        in = new org.bouncycastle.asn1.ASN1InputStream(bytes);
    }

    /** The next object (ASN1Sequence, ASN1OctetString or BouncyCastle's type), or null at the end. */
    public Object readObject() throws IOException {
        Object o = in.readObject();
        if (o instanceof org.bouncycastle.asn1.ASN1OctetString) {
            return new ASN1OctetString(((org.bouncycastle.asn1.ASN1OctetString) o).getOctets());
        }
        if (o instanceof org.bouncycastle.asn1.ASN1Sequence) {
            return new ASN1Sequence((org.bouncycastle.asn1.ASN1Sequence) o);
        }
        return o;
    }
}
