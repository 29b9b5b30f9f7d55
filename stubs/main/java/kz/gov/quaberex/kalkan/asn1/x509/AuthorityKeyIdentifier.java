// Stand-in for the bundled crypto library's AuthorityKeyIdentifier (only named as a field type).
package kz.gov.quaberex.kalkan.asn1.x509;

/**
 * The AuthorityKeyIdentifier extension.
 */
public class AuthorityKeyIdentifier {
}
