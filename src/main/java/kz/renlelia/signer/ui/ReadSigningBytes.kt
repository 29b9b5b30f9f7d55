package kz.renlelia.signer.ui

import android.net.Uri

// Reads at most 16 MiB of the document.
internal fun LocalActivity.readSigningBytes(document: Uri): ByteArray = read(document, 16 * 1024 * 1024)
