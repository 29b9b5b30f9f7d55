/*
 * Result of submitting a signature; signatureId and cryptoStatus default to null, but returnUrl
 * must always be passed.
 */
package kz.renlelia.signer.data

data class SubmitSignatureResponse(
    val id: String,
    val status: String,
    val signatureId: String? = null,
    val cryptoStatus: String? = null,
    val returnUrl: String?,
)
