/*
 * On any throwable or null, posts the dialog's dismissal to the UI thread.
 */
package kz.renlelia.signer.ui

import androidx.appcompat.app.AlertDialog

internal class DismissOnFailure(
    private val activity: SignActivity,
    private val dialog: AlertDialog,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) { activity.runOnUiThread(DismissDialogRunnable(dialog)) }
}
