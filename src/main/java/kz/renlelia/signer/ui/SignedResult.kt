/*
 * Signs the bytes with the given key and password, passing the inverse of detached to signLocal.
 */
package kz.renlelia.signer.ui

import android.net.Uri
import kz.renlelia.signer.crypto.KalkanCryptoProvider
import kz.renlelia.signer.crypto.SignatureResult

internal suspend fun signedResult(
    provider: KalkanCryptoProvider,
    key: Uri,
    password: CharArray,
    bytes: ByteArray,
    detached: Boolean,
): SignatureResult = provider.signLocal(key, password, bytes, !detached)
