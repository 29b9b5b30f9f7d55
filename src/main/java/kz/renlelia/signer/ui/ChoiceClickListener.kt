/*
 * Resumes the waiting coroutine with the key of the tapped certificate pair.
 */
package kz.renlelia.signer.ui

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kz.renlelia.signer.crypto.CertificateInfo

internal class ChoiceClickListener(
    private val continuation: CancellableContinuation<String>,
    private val choices: List<Pair<String, CertificateInfo>>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which indexes choices in list order; isActive skips resuming an already finished
        // continuation.
        if (continuation.isActive) continuation.resume(choices[which].first)
    }
}
