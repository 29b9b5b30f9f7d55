/*
 * Fetches status for a sign id, flagging whether mode is AUTH_LOGIN.
 */
package kz.renlelia.signer.ui

internal suspend fun SignActivity.fetchSignStatus(id: String, signerToken: String) =
    api.fetchStatus(id, signerToken, mode == SignActivity.Mode.AUTH_LOGIN)
