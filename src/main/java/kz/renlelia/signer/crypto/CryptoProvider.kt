/*
 * Suspend contract for reading the certificate behind a password-protected key file and signing
 * bytes with that key.
 */
package kz.renlelia.signer.crypto

import android.net.Uri

/**
 * Контракт крипто-провайдера. Все методы — suspend.
 */
interface CryptoProvider {
    suspend fun readCertificate(keyFile: Uri, password: CharArray): CertificateInfo
    suspend fun sign(keyFile: Uri, password: CharArray, data: ByteArray): SignatureResult
}
