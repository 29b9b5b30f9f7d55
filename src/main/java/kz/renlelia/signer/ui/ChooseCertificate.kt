/*
 * Shows a dialog listing the given certificates and suspends the caller until the user picks one,
 * returning the string paired with that entry. Pressing cancel or dismissing the dialog cancels
 * the coroutine instead.
 */
package kz.renlelia.signer.ui

import androidx.appcompat.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.CertificateInfo

internal suspend fun LocalActivity.chooseCertificate(choices: List<Pair<String, CertificateInfo>>): String =
        suspendCancellableCoroutine { continuation ->
            val labels = choices.mapIndexed { index, certificate ->
                getString(
                    R.string.certificate_confirmation,
                    CertificatePresentation.owner(certificate.second, getString(R.string.certificate_number, index + 1)),
                    CertificatePresentation.validUntil(certificate.second),
                )
            }.toTypedArray()
            val dialog = AlertDialog.Builder(this@chooseCertificate)
                .setTitle(R.string.confirm_certificate)
                .setItems(labels) { _, which ->
                    if (continuation.isActive) continuation.resume(choices[which].first)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> continuation.cancel() }
                .setOnCancelListener { continuation.cancel() }
                .create()
            // Cancellation can arrive off the main thread, so dismissal is posted to the UI
            // thread.
            continuation.invokeOnCancellation { runOnUiThread { dialog.dismiss() } }
            dialog.show()
        }
