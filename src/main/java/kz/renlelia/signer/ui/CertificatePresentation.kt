package kz.renlelia.signer.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kz.renlelia.signer.crypto.CertificateInfo
import kz.renlelia.signer.crypto.KalkanCryptoProvider

/**
 * Display helpers for a certificate: the owner is taken from the subject DN's CN and the expiry
 * is shown as a date.
 */
object CertificatePresentation {
    /** The owner's name from the certificate's CN, or [fallback] when it is missing, blank or unparsable. */
    fun owner(cert: CertificateInfo, fallback: String): String =
        runCatching { KalkanCryptoProvider.parseDn(cert.subjectDn)["CN"] }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: fallback

    /** The certificate's expiry as a local date (dd.MM.yyyy), or a dash when it cannot be parsed. */
    fun validUntil(cert: CertificateInfo): String = runCatching {
        // validTo must parse as an ISO-8601 instant, otherwise the dash is shown. The date follows
        // the device's zone, so a late-UTC expiry can appear as the next day.
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(Instant.parse(cert.validTo))
    }.getOrDefault("—")
}
