package kz.renlelia.signer.ui

import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.renlelia.signer.crypto.CertificateInfo

/**
 * Resolves the provider for the loaded certificates on the main thread.
 */
internal suspend fun SignActivity.loadProvider(
    generation: String,
    certificates: List<Pair<String, CertificateInfo>>,
): String = withContext(Dispatchers.Main) { pickCertificate(generation, certificates) }
