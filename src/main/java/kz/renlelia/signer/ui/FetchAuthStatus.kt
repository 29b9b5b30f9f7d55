/*
 * Fetches status, passing whether the activity is in AUTH_LOGIN mode.
 */
package kz.renlelia.signer.ui

internal suspend fun SignActivity.fetchAuthStatus(id: String, signerToken: String) =
    api.fetchStatus(id, signerToken, mode == SignActivity.Mode.AUTH_LOGIN)
