/*
 * Downloads the request's document from its download path using the signer token.
 */
package kz.renlelia.signer.ui

import kz.renlelia.signer.data.SigningRequestDto

internal suspend fun SignActivity.downloadSignDocument(dto: SigningRequestDto, signerToken: String) =
    api.downloadDocument(dto.documentDownloadPath, signerToken)
