/*
 * Immutable record of a signing request, with its nonce, expiry, document, organization, user and
 * download path.
 */
package kz.renlelia.signer.data

data class SigningRequestDto(
    val id: String,
    val status: String,
    val expiresAt: String,
    val nonce: String,
    val document: DocumentDto,
    val organization: OrganizationDto,
    val user: UserDto,
    val documentDownloadPath: String,
)
