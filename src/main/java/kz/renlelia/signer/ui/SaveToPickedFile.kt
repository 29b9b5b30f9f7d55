/*
 * Writes bytes on Dispatchers.IO to a Uri the user picked for saving, then sets the saved message
 * back on the caller's dispatcher. A failed open or write throws before the message changes.
 */
package kz.renlelia.signer.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.renlelia.signer.R

internal suspend fun LocalActivity.saveToPickedFile(uri: Uri, contents: ByteArray) {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates the target, so old bytes past the new length don't remain. A
            // null stream throws.
            val stream = contentResolver.openOutputStream(uri, "wt") ?: error(getString(R.string.local_write_failed))
            stream.use { it.write(contents) }
        }
        state.message = getString(R.string.local_saved)
}
