/*
 * Writes a PKCS#12 file holding one new key pair, RSA 2048 or GOST 2012 256-bit, under the alias
 * user, with a one-year certificate. When trusted, the certificate is issued and signed by the CA
 * key loaded from resources, and the chain includes the CA certificate. Otherwise the certificate
 * is self-signed and stands alone.
 */
package kz.renlelia.signer

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Issues test key files under the placeholder CAs whose keys sit in test resources (ca/). */
object TestKeys {
    /**
     * One provider instance is passed to every call, so nothing needs registering globally.
     */
    private val bc = BouncyCastleProvider()

    fun p12(dir: File, password: String = "secret1", gost: Boolean = false, trusted: Boolean = true): File {
        val generator = if (gost) KeyPairGenerator.getInstance("ECGOST3410-2012", bc)
            .apply { initialize(ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA")) }
        else KeyPairGenerator.getInstance("RSA", bc).apply { initialize(2048) }
        val pair = generator.generateKeyPair()
        val ca = KeyStore.getInstance("PKCS12", bc).apply {
            TestKeys::class.java.getResourceAsStream("/ca/nca_${if (gost) "gost" else "rsa"}_2022.p12")!!.use { load(it, "ca-test".toCharArray()) }
        }
        val caCert = ca.getCertificate("nca") as X509Certificate
        val subject = X500Name("CN=ТЕСТОВ ТЕСТ,SERIALNUMBER=IIN900101300123,C=KZ")
        // The issuer is copied from the CA certificate's encoded subject so that it matches that
        // certificate exactly.
        val issuer = if (trusted) X500Name.getInstance(caCert.subjectX500Principal.encoded) else subject
        val signingKey = if (trusted) ca.getKey("nca", "ca-test".toCharArray()) as PrivateKey else pair.private
        val now = System.currentTimeMillis()
        // The serial is the current time in milliseconds, and validity starts a day back. The L
        // keeps 365 days (31,536,000,000 ms) from overflowing Int.
        val holder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 365 * 86_400_000L), subject, pair.public)
            .build(JcaContentSignerBuilder(if (gost) "GOST3411WITHECGOST3410-2012-256" else "SHA256WITHRSA").setProvider(bc).build(signingKey))
        val cert = JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
        val store = KeyStore.getInstance("PKCS12", bc).apply { load(null, null) }
        store.setKeyEntry("user", pair.private, password.toCharArray(), if (trusted) arrayOf(cert, caCert) else arrayOf(cert))
        // The file name depends only on the key type, so a second call for the same type in one
        // directory overwrites the file.
        return File(dir, "key-${if (gost) "gost" else "rsa"}.p12").apply { outputStream().use { store.store(it, password.toCharArray()) } }
    }
}
