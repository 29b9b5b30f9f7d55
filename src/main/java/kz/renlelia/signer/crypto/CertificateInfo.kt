package kz.renlelia.signer.crypto

/** Данные о сертификате ЭЦП; никогда не содержат ключевых материалов. */
data class CertificateInfo(
    val subjectDn: String,
    val iin: String? = null,
    val bin: String? = null,
    val serialNumber: String? = null,
    val validFrom: String? = null,
    val validTo: String? = null,
    val ownerType: String? = null,
    val publicCertificatePem: String? = null,
)
