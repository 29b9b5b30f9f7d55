package kz.renlelia.signer.ui

import android.net.Uri
import kz.renlelia.signer.crypto.KalkanCryptoProvider
import kz.renlelia.signer.crypto.SignatureResult

/**
 * The password is cleared unconditionally once signing has used it, whether it
 * succeeded or threw, so it never lingers in managed memory on a failed sign.
 */
internal suspend fun signDocument(
    provider: KalkanCryptoProvider,
    keyUri: Uri,
    password: CharArray,
    toSign: ByteArray,
): SignatureResult =
    try {
        // Callers must not reuse password after this returns or throws; it is cleared here.
        provider.sign(keyUri, password, toSign)
    } finally {
        KalkanCryptoProvider.clearPassword(password)
    }
