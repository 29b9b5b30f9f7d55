/*
 * Fetches the mobile auth request for this id using the signer token.
 */
package kz.renlelia.signer.ui

internal suspend fun SignActivity.fetchAuthRequest(id: String, signerToken: String) = api.fetchMobileAuth(id, signerToken)
