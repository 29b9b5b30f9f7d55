/*
 * Bundles a Base64 CMS signature with its certificate details and mock flag.
 */
package kz.renlelia.signer.crypto

data class SignatureResult(
    val cmsBase64: String,
    val certificateInfo: CertificateInfo,
    val isMock: Boolean = false,
)
