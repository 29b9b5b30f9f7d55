/*
 * Submits a login-authentication signature to the API, forwarding only the Base64 CMS from the
 * result with the encoded certificate fields.
 */
package kz.renlelia.signer.ui

import kz.renlelia.signer.crypto.SignatureResult
import kz.renlelia.signer.data.SubmitSignatureResponse

internal suspend fun SignActivity.submitAuth(
    id: String,
    token: String,
    result: SignatureResult,
    certificateEncoded: Map<String, String?>,
): SubmitSignatureResponse = api.submitMobileAuth(id, token, result.cmsBase64, certificateEncoded)
