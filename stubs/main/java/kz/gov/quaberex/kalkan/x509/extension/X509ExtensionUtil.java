// Stand-in for the bundled crypto library's X509ExtensionUtil.
package kz.gov.quaberex.kalkan.x509.extension;

import java.io.IOException;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;

/**
 * Helpers for certificate extension values.
 */
public class X509ExtensionUtil {
    /** The object inside an extension value as getExtensionValue returns it (an OCTET STRING). */
    public static Object fromExtensionValue(byte[] encodedValue) throws IOException {
        ASN1OctetString value = (ASN1OctetString) new ASN1InputStream(encodedValue).readObject();
        return new ASN1InputStream(value.getOctets()).readObject();
    }
}
