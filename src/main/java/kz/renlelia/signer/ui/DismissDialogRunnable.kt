/*
 * Dismisses the given dialog when run, so dismissal can be posted.
 */
package kz.renlelia.signer.ui

import androidx.appcompat.app.AlertDialog

internal class DismissDialogRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() = dialog.dismiss()
}
