/*
 * Opens a second dialog listing each choice's owner, subject DN, serial and expiry, one block per
 * certificate.
 */
package kz.renlelia.signer.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.CertificateInfo

internal class ShowCertificateDetailsListener(
    private val choices: List<Pair<String, CertificateInfo>>,
    private val activity: SignActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Numbering matches the picker's, index plus one; a null serial prints as a dash, and a
        // blank line separates the blocks.
        val details = choices.mapIndexed { index, (_, info) ->
            activity.getString(
                R.string.certificate_technical_details,
                CertificatePresentation.owner(info, activity.getString(R.string.certificate_number, index + 1)),
                info.subjectDn,
                info.serialNumber ?: "—",
                CertificatePresentation.validUntil(info),
            )
        }.joinToString("\n\n")
        // Close dismisses only this dialog, returning to the picker underneath.
        AlertDialog.Builder(activity)
            .setTitle(R.string.certificate_details)
            .setMessage(details)
            .setPositiveButton(R.string.close, null)
            .show()
    }
}
