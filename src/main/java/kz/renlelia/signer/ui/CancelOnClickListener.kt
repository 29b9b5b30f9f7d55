/*
 * Button listener that cancels the waiting coroutine. The picker uses it for its negative button,
 * which ends the suspended choice.
 */
package kz.renlelia.signer.ui

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class CancelOnClickListener(
    private val continuation: CancellableContinuation<String>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { continuation.cancel() }
}
