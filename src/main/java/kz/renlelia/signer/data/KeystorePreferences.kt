/*
 * Keeps one file URI in private shared preferences and manages its persistable read permission:
 * saving a new URI releases the old one first, clearing releases it before deleting the entry, and
 * readability is checked by opening a stream.
 */
package kz.renlelia.signer.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit

class KeystorePreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("renlelia_signer", Context.MODE_PRIVATE)

    fun saveKeyUri(context: Context, uri: Uri) {
        // Only a differing URI is cleared, so re-saving the same one keeps its permission.
        if (loadKeyUri() != uri) clearKeyUri(context)
        try {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (_: SecurityException) {
            // URI doesn't support persistable permissions
        }
        prefs.edit { putString(KEY_URI, uri.toString()) }
    }

    fun loadKeyUri(): Uri? =
        prefs.getString(KEY_URI, null)?.let { Uri.parse(it) }

    fun clearKeyUri(context: Context) {
        loadKeyUri()?.let { old ->
            try {
                context.contentResolver.releasePersistableUriPermission(
                    old, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) { /* not persistable — nothing to release */ }
        }
        prefs.edit { remove(KEY_URI) }
    }

    fun isUriReadable(context: Context, uri: Uri): Boolean =
        try {
            // A null stream or any exception counts as unreadable, and the opened stream is closed
            // at once.
            context.contentResolver.openInputStream(uri)?.use { true } ?: false
        } catch (_: Exception) {
            false
        }

    companion object {
        private const val KEY_URI = "p12_uri"
    }
}
