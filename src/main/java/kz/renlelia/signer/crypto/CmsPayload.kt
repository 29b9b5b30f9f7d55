/*
 * Builds a single-signer CMS signed-data message through the KALKAN provider and returns its
 * encoded bytes. The signer's certificate is embedded as the only certificate in the message.
 */
package kz.renlelia.signer.crypto

import java.security.PrivateKey
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.X509Certificate

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator

object CmsPayload {
    fun encode(
        key: PrivateKey,
        cert: X509Certificate,
        digestOid: String,
        data: ByteArray,
        encapsulate: Boolean,
    ): ByteArray {
        val generator = CMSSignedDataGenerator()
        generator.addSigner(key, cert, digestOid)
        generator.addCertificatesAndCRLs(
            CertStore.getInstance(
                "Collection",
                CollectionCertStoreParameters(listOf(cert)),
                "KALKAN",
            ),
        )
        // When encapsulate is false the data is left out of the message, so a verifier needs the
        // original bytes (see LocalCmsVerifier.needsOriginal).
        return generator.generate(
            CMSProcessableByteArray(data),
            encapsulate,
            "KALKAN",
        ).encoded
    }
}
