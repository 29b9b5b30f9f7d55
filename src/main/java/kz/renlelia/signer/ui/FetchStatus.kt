/*
 * Fetches a request's status, flagging whether the activity's mode is AUTH_LOGIN.
 */
package kz.renlelia.signer.ui

private suspend fun SignActivity.fetchStatus(id: String, token: String, mode: SignActivity.Mode): String =
    api.fetchStatus(id, token, mode == SignActivity.Mode.AUTH_LOGIN)
