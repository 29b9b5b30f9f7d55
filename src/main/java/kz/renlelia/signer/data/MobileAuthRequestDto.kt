/*
 * Carries an auth request's id, status, expiry, account type and challenge as strings.
 */
package kz.renlelia.signer.data

data class MobileAuthRequestDto(
    val id: String,
    val status: String,
    val expiresAt: String,
    val accountType: String,
    val challenge: String,
)
