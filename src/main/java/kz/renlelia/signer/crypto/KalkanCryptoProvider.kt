/*
 * Loads a PKCS#12 file, picked through a content Uri, into a KeyStore of the KALKAN provider,
 * picks one key entry, and then either reports its certificate or signs data into a Base64 CMS
 * through CmsPayload. Both public paths call load() and then choose(), so onProgress hears "key"
 * first and, when signing, "sign" second. File reading, key extraction and encoding run on
 * Dispatchers.IO. The same password opens both the file and the chosen entry. checkPinnedTrust()
 * separately builds a PKIX path to certificates packaged as raw resources.
 */
package kz.renlelia.signer.crypto

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider
import kz.renlelia.signer.R
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils

/**
 * Signs with a key from a .p12 file through the "KALKAN" provider. [chooser] picks one of the key
 * entries (none given: the first); returning null cancels. [onProgress] hears "key" before the file
 * is read and "sign" before the signature is made.
 */
class KalkanCryptoProvider(
    private val context: Context,
    private val authentication: Boolean = false,
    private val chooser: (suspend (List<Pair<String, CertificateInfo>>) -> String?)? = null,
    private val onProgress: (suspend (String) -> Unit)? = null,
) : CryptoProvider {

    override suspend fun readCertificate(keyFile: Uri, password: CharArray): CertificateInfo {
        val store = load(keyFile, password)
        return certificateInfo(store.getCertificate(choose(store)) as X509Certificate)
    }

    /** The login CMS carries the challenge (attached); a document's signature is detached. */
    override suspend fun sign(keyFile: Uri, password: CharArray, data: ByteArray): SignatureResult =
        signLocal(keyFile, password, data, authentication)

    /**
     * The store and alias come first because choose() may wait on the UI, and "sign" is reported
     * only after that. With attached set, the data travels inside the CMS.
     */
    suspend fun signLocal(keyFile: Uri, password: CharArray, data: ByteArray, attached: Boolean): SignatureResult {
        val store = load(keyFile, password)
        val alias = choose(store)
        onProgress?.invoke("sign")
        return withContext(Dispatchers.IO) {
            val key = store.getKey(alias, password) as PrivateKey
            val cert = store.getCertificate(alias) as X509Certificate
            val cms = CmsPayload.encode(key, cert, digestOid(key), data, attached)
            SignatureResult(Base64.getEncoder().encodeToString(cms), certificateInfo(cert))
        }
    }

    /** Throws unless [cert] chains to one of the pinned root certificates (revocation not checked). */
    fun checkPinnedTrust(cert: X509Certificate) {
        ensureProvider()
        val factory = CertificateFactory.getInstance("X.509", PROVIDER)
        // The order of this list decides each certificate's role: the first two become trust
        // anchors and the last two serve only as intermediates.
        val pinned = listOf(R.raw.root_rsa_2020, R.raw.root_gost_2022, R.raw.nca_rsa_2022, R.raw.nca_gost_2022).map { id ->
            context.resources.openRawResource(id).use { factory.generateCertificate(it) as X509Certificate }
        }
        val params = PKIXBuilderParameters(pinned.take(2).map { TrustAnchor(it, null) }.toSet(), X509CertSelector().apply { certificate = cert })
        params.isRevocationEnabled = false
        // The candidate goes into the store with the intermediates so the builder can reach it;
        // build() throws CertPathBuilderException when no path ends at an anchor.
        params.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(pinned.drop(2) + cert), PROVIDER))
        CertPathBuilder.getInstance("PKIX", PROVIDER).build(params)
    }

    private suspend fun load(keyFile: Uri, password: CharArray): KeyStore {
        onProgress?.invoke("key")
        return withContext(Dispatchers.IO) {
            ensureProvider()
            // A null stream from the resolver becomes FileNotFoundException, and a wrong password
            // makes KeyStore.load throw.
            KeyStore.getInstance("PKCS12", PROVIDER).apply {
                (context.contentResolver.openInputStream(keyFile) ?: throw FileNotFoundException("file not found")).use { load(it, password) }
            }
        }
    }

    private suspend fun choose(store: KeyStore): String {
        // Only key entries count, so certificate-only entries are never offered or picked; each
        // certificate is decoded up front for the chooser.
        val entries = store.aliases().toList().filter(store::isKeyEntry)
            .map { it to certificateInfo(store.getCertificate(it) as X509Certificate) }
        require(entries.isNotEmpty()) { "В файле нет ключа ЭЦП" }
        // Without a chooser the first key entry in the store's alias order wins; a chooser
        // returning null cancels the coroutine with CancellationException.
        val pick = chooser ?: return entries.first().first
        return pick(entries) ?: throw CancellationException("Выбор сертификата отменён")
    }

    /** SHA-256 for RSA keys, GOST R 34.11-2012 of the key's size for GOST keys. */
    private fun digestOid(key: PrivateKey): String = when {
        // A key whose algorithm name lacks "GOST" in any case counts as RSA. For GOST keys, a
        // curve order over 256 bits selects the ...2.3 identifier, and a key that is not an ECKey
        // is treated as 256-bit.
        !key.algorithm.contains("GOST", ignoreCase = true) -> "2.16.840.1.101.3.4.2.1"
        ((key as? ECKey)?.params?.order?.bitLength() ?: 256) > 256 -> "1.2.643.7.1.1.2.3"
        else -> "1.2.643.7.1.1.2.2"
    }

    private fun certificateInfo(cert: X509Certificate): CertificateInfo {
        val dn = cert.subjectX500Principal.name
        // dnValues keeps the attributes in order and the first match wins. For example,
        // SERIALNUMBER=IIN123 with OU=BIN456 yields iin "123", bin "456" and LEGAL; with no
        // OU=BIN… the type is INDIVIDUAL.
        val values = dnValues(dn)
        // Kazakhstan's certificates carry the IIN as SERIALNUMBER=IIN… and the BIN as OU=BIN….
        val iin = values.firstOrNull { it.first == "SERIALNUMBER" && it.second.startsWith("IIN") }?.second?.removePrefix("IIN")
        val bin = values.firstOrNull { it.first == "OU" && it.second.startsWith("BIN") }?.second?.removePrefix("BIN")
        val pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(cert.encoded) + "\n-----END CERTIFICATE-----"
        // The serial becomes lowercase hex without leading zeros, so 255 gives "ff"; both dates
        // are ISO-8601 UTC strings from Instant.
        return CertificateInfo(dn, iin, bin, cert.serialNumber.toString(16), cert.notBefore.toInstant().toString(),
            cert.notAfter.toInstant().toString(), if (bin != null) "LEGAL" else "INDIVIDUAL", pem)
    }

    companion object {
        private const val PROVIDER = "KALKAN"

        /**
         * The lock covers both the check and the add, so two threads can't both find the provider
         * missing and add it.
         */
        @Synchronized
        fun ensureProvider() {
            if (Security.getProvider(PROVIDER) == null) Security.addProvider(KalkanProvider())
        }

        /** The attributes of an RFC 2253 name by their short names (CN, SERIALNUMBER, O, OU, …). */
        fun parseDn(dn: String): Map<String, String> = dnValues(dn).toMap()

        /**
         * Multi-valued RDNs are flattened into single pairs, and a type with no BCStyle short name
         * keeps its dotted OID. parseDn's toMap keeps the last of repeated types, unlike the
         * first-match lookups in certificateInfo.
         */
        private fun dnValues(dn: String) = X500Name(dn).rdNs.flatMap { it.typesAndValues.toList() }
            .map { (BCStyle.INSTANCE.oidToDisplayName(it.type) ?: it.type.id) to IETFUtils.valueToString(it.value) }

        fun clearPassword(chars: CharArray) = chars.fill('\u0000')
    }
}
