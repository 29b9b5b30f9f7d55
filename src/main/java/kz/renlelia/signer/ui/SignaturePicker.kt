/*
 * Reads a picked signature file on the IO dispatcher, up to MAX_CMS. It asks the verifier whether
 * the original document is needed, then stores that flag and a matching message in state.
 */
package kz.renlelia.signer.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.LocalCmsVerifier

internal suspend fun LocalActivity.applySignaturePicker(uri: Uri) {
    val needsOriginal =
        withContext(Dispatchers.IO) {
            LocalCmsVerifier(applicationContext).needsOriginal(read(uri, LocalCmsVerifier.MAX_CMS))
        }
    state.needsOriginal = needsOriginal
    state.message =
        getString(if (needsOriginal) R.string.local_need_original else R.string.local_attached_ready)
}
