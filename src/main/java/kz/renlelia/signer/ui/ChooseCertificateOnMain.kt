package kz.renlelia.signer.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.renlelia.signer.crypto.CertificateInfo

// Certificate choice needs the UI, so it runs on the main thread.
internal suspend fun LocalActivity.chooseCertificateOnMain(
    list: List<Pair<String, CertificateInfo>>,
): String? = withContext(Dispatchers.Main) { chooseCertificate(list) }
