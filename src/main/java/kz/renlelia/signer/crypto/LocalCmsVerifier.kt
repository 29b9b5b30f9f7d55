/*
 * Checks CMS signatures offline on the device. needsOriginal reports whether a signature is
 * detached. verify parses the signature, attaches the caller's original bytes when the content is
 * missing, and returns one flag set per signer: signature, validity period and pinned trust. Both
 * entry points cap the input size and register the KALKAN provider before parsing. Failed
 * per-signer checks become false flags, while limit violations throw IllegalArgumentException from
 * require.
 */
package kz.renlelia.signer.crypto

import android.content.Context

import java.security.cert.X509Certificate

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation

/**
 * Локальная оффлайн-проверка CMS/PKCS#7 подписей на устройстве.
 */
class LocalCmsVerifier(private val context: Context) {
    data class Signer(
        val owner: String,
        val signatureValid: Boolean,
        val timeValid: Boolean,
        val trusted: Boolean,
    )

    data class Result(val signers: List<Signer>, val attached: Boolean)

    fun needsOriginal(bytes: ByteArray): Boolean {
        /**
         * MAX_CMS is 32 × 1024 × 1024 = 33,554,432 bytes, and the check runs before any parsing.
         */
        require(bytes.size <= MAX_CMS) { "Подпись превышает 32 МБ" }
        KalkanCryptoProvider.ensureProvider()
        return CMSSignedData(bytes).signedContent == null
    }

    fun verify(bytes: ByteArray, original: ByteArray?): Result {
        require(bytes.size <= MAX_CMS) { "Подпись превышает 32 МБ" }
        KalkanCryptoProvider.ensureProvider()
        val sourceSigned = CMSSignedData(bytes)
        val attached = sourceSigned.signedContent != null
        require(attached || original != null) { "Выберите исходный документ для отдельной подписи" }
        val signed = if (attached) sourceSigned
        else CMSSignedData(CMSProcessableByteArray(original!!), bytes)
        val infos = signed.signerInfos.signers
        require(infos.size in 1..10) { "Допустимо от 1 до 10 подписантов" }
        val certs = signed.getCertificatesAndCRLs("Collection", "KALKAN")
        require(certs.getCertificates(null).size <= 32) { "Слишком много сертификатов" }
        return Result(infos.map { rawInfo ->
            val info = rawInfo as SignerInformation
            val matches = certs.getCertificates(info.sid).filterIsInstance<X509Certificate>()
            // Zero or several matching certificates abort the whole verification, not just this
            // signer's entry.
            require(matches.size == 1) { "Сертификат подписанта отсутствует или неоднозначен" }
            val cert = matches.single()
            // Both a false return and an exception count as an invalid signature.
            val validSignature = runCatching { info.verify(cert, "KALKAN") }.getOrDefault(false)
            val validTime = runCatching { cert.checkValidity() }.isSuccess
            // A new provider is built for each signer. A signer is trusted only if
            // checkPinnedTrust returns without throwing.
            val trusted = runCatching { KalkanCryptoProvider(context).checkPinnedTrust(cert) }.isSuccess
            // The owner is the subject CN. A generic label is used when the DN cannot be parsed or
            // has no CN.
            Signer(runCatching { KalkanCryptoProvider.parseDn(cert.subjectX500Principal.name)["CN"] }.getOrNull() ?: "Подписант",
                validSignature, validTime, trusted)
        }, attached)
    }

    companion object {
        const val MAX_CMS = 32 * 1024 * 1024
    }
}
