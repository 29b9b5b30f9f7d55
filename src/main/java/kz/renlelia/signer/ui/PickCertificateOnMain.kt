package kz.renlelia.signer.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.renlelia.signer.crypto.CertificateInfo

/**
 * Asks for one of the loaded certificates on the main thread; returns its alias.
 */
internal suspend fun SignActivity.pickCertificateOnMain(
    generation: String,
    certificates: List<Pair<String, CertificateInfo>>,
): String = withContext(Dispatchers.Main) { pickCertificate(generation, certificates) }
