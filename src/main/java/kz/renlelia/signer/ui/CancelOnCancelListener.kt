/*
 * Cancels the waiting certificate-choice coroutine when the dialog is cancelled, for example by
 * back or an outside tap.
 */
package kz.renlelia.signer.ui

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class CancelOnCancelListener(
    private val continuation: CancellableContinuation<String>,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) { continuation.cancel() }
}
