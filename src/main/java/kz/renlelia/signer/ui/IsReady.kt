package kz.renlelia.signer.ui

import kotlinx.coroutines.delay

/** Waits for the document to finish loading, then reports whether signing can proceed. */
private suspend fun SignActivity.isReady(): Boolean {
    while (documentLoading) delay(200)
    return when {
        documentBytes == null -> false
        // Only document signing needs the hash; other modes need just the bytes.
        mode == SignActivity.Mode.SIGN_DOCUMENT && documentSha256 == null -> false
        else -> true
    }
}
