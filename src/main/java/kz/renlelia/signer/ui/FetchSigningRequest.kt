/*
 * Fetches the signing request with this id using the signer token.
 */
package kz.renlelia.signer.ui

internal suspend fun SignActivity.fetchSigningRequest(id: String, signerToken: String) = api.fetchRequest(id, signerToken)
