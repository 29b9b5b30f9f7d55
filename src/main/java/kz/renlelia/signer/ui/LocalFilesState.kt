/*
 * Keeps the picked document, signature and key URIs, the current screen, the message and the
 * signing result in a ViewModel. reset clears everything except screen, and it also runs when the
 * ViewModel is cleared.
 */
package kz.renlelia.signer.ui

import android.net.Uri
import androidx.lifecycle.ViewModel

class LocalFilesState : ViewModel() {

    enum class Screen { HOME, SIGN, VERIFY }

    var document: Uri? = null
    var signature: Uri? = null
    var key: Uri? = null
    var screen: Screen = Screen.HOME
    var message: String = ""
    var detached: Boolean = false
    var needsOriginal: Boolean = false
    var result: ByteArray? = null

    fun reset() {
        document = null
        signature = null
        key = null
        // Zero the result bytes before the reference is dropped.
        result?.fill(0)
        result = null
        detached = false
        needsOriginal = false
        message = ""
    }

    override fun onCleared() = reset()
}
