package kz.renlelia.signer.ui

import android.net.Uri
import kz.renlelia.signer.crypto.LocalCmsVerifier

internal fun LocalActivity.verification(
    result: ByteArray?,
    uri: Uri?,
): LocalCmsVerifier.Result {
    val verifier = LocalCmsVerifier(applicationContext)
    // Uses the in-memory result first; otherwise uri must be non-null or this throws.
    val input = result ?: read(uri!!, LocalCmsVerifier.MAX_CMS)
    // A detached signature is checked against the original document.
    val original = if (verifier.needsOriginal(input)) state.document?.let { read(it, 16 * 1_048_576) } else null
    // The finally block wipes original even when verify throws.
    try {
        return verifier.verify(input, original)
    } finally {
        // Wipe the document bytes once verification is done.
        original?.fill(0)
    }
}
