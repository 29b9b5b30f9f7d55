package kz.gov.quaberex.kalkan.x509.extension;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;

/**
 * The SubjectKeyIdentifier object.
 * <pre>
 * SubjectKeyIdentifier::= OCTET STRING
 * </pre>
 */
public class SubjectKeyIdentifierStructure
    extends SubjectKeyIdentifier
{
    private AuthorityKeyIdentifier authKeyID = null;

    /**
     * Constructor which will take the byte[] returned from getExtensionValue()
     *
     * @param encodedValue a DER octet encoded string with the extension structure in it.
     * @throws IOException on parsing errors.
     */
    public SubjectKeyIdentifierStructure(
            byte[]          encodedValue)
            throws IOException	{
        // The bytes are unwrapped once more and must decode to an octet string, or the cast
        // throws.
        super((ASN1OctetString)X509ExtensionUtil.fromExtensionValue(encodedValue));
    }	
    
    /**
     * A static helper, because the superclass constructor call must come first.
     */
    private static ASN1OctetString fromPublicKey(
            PublicKey pubKey) throws CertificateParsingException {
        try {
            // The key encoding is read as a SubjectPublicKeyInfo sequence; anything else fails the
            // cast.
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence)
                    new ASN1InputStream(pubKey.getEncoded()).readObject());

            return (ASN1OctetString)new SubjectKeyIdentifier(info).toASN1Object();
        } catch (Exception e) {
            // Every failure becomes a CertificateParsingException carrying only the cause's text.
            throw new CertificateParsingException("Exception extracting certificate details: " + e.toString());
        }
    }
    
    public SubjectKeyIdentifierStructure(
            PublicKey pubKey) throws CertificateParsingException
    {
        super(fromPublicKey(pubKey));
    }
}
