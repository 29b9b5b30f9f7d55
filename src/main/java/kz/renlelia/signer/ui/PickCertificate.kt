/*
 * Shows a certificate list and suspends until the user picks one, returning its key, or cancels.
 */
package kz.renlelia.signer.ui

import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.CertificateInfo

internal suspend fun SignActivity.pickCertificate(
    generation: String,
    choices: List<Pair<String, CertificateInfo>>,
): String {
    // A newer operation has started; drop this prompt.
    if (generation != operationId) throw CancellationException()
    // An item tap resumes the coroutine; the negative button or cancelling the dialog cancels it.
    return suspendCancellableCoroutine { continuation ->
        val items = choices.mapIndexed { index, (_, info) ->
            getString(R.string.certificate_confirmation,
                CertificatePresentation.owner(info, getString(R.string.certificate_number, index + 1)),
                CertificatePresentation.validUntil(info))
        }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.confirm_certificate)
            .setItems(items, ChoiceClickListener(continuation, choices))
            .setNegativeButton(R.string.cancel, CancelOnClickListener(continuation))
            .setNeutralButton(R.string.certificate_details, null)
            .setOnCancelListener(CancelOnCancelListener(continuation))
            .create()
        // Any cancellation, including the caller's, dismisses the dialog on the UI thread.
        continuation.invokeOnCancellation(DismissOnFailure(this, dialog))
        dialog.show()
        // Set after show, when the button exists; replacing the handler keeps the picker open
        // while details show.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ShowCertificateDetailsListener(choices, this))
    }
}
