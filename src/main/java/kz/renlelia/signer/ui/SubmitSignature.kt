/*
 * Sends a document signature to the API: the Base64 CMS from the result, the encoded certificate
 * fields and the expected SHA-256 string.
 */
package kz.renlelia.signer.ui

import kz.renlelia.signer.crypto.SignatureResult
import kz.renlelia.signer.data.SubmitSignatureResponse

internal suspend fun SignActivity.submitSignature(
    id: String,
    token: String,
    result: SignatureResult,
    certificateEncoded: Map<String, String?>,
    expectedSha256: String,
): SubmitSignatureResponse = api.submitSignature(id, token, result.cmsBase64, certificateEncoded, expectedSha256)
