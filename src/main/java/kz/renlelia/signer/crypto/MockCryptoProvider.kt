/*
 * Fulfils the provider contract, but both operations throw IllegalArgumentException at once, so
 * any call fails. The shown factory never returns this class. The marker constant is not used by
 * either method.
 */
package kz.renlelia.signer.crypto

import android.net.Uri

/**
 * Legacy-модель тестовой подписи больше не используется: все вызовы завершаются ошибкой.
 */
class MockCryptoProvider : CryptoProvider {

    override suspend fun readCertificate(keyFile: Uri, password: CharArray): CertificateInfo {
        throw IllegalArgumentException("MockCryptoProvider запрещён в release")
    }

    override suspend fun sign(keyFile: Uri, password: CharArray, data: ByteArray): SignatureResult {
        throw IllegalArgumentException("MockCryptoProvider запрещён в release")
    }

    companion object {
        const val MOCK_SIGNATURE_MARKER = "MOCK_SIGNATURE"
    }
}
