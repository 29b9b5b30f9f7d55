// Stand-in for the bundled crypto library's ASN1OctetString.
package kz.gov.quaberex.kalkan.asn1;

/**
 * An OCTET STRING.
 */
public class ASN1OctetString {
    private final byte[] octets;

    public ASN1OctetString(byte[] octets) {
        this.octets = octets.clone();
    }

    public byte[] getOctets() {
        return octets.clone();
    }
}
