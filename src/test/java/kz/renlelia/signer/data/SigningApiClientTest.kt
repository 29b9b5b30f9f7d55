package kz.renlelia.signer.data

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import java.util.Date
import kz.renlelia.signer.util.ErrorMessages
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import stubs.service.SigningService

class SigningApiClientTest {
    private val service = SigningService()
    private val api = SigningApiClient()
    private val pdf = "%PDF-1.4 test".toByteArray()
    private val later = Instant.now().plusSeconds(600)

    @Before fun setUp() {
        service.start()
        System.setProperty("renlelia.api.base", service.baseUrl())
        service.addSigningRequest("req-00001", "tok", pdf, "contract.pdf", "Договор", later, "ТОО Тест", "123456789012", "Иванов И.", "85****123")
    }

    @After fun tearDown() {
        System.clearProperty("renlelia.api.base")
        service.stop()
    }

    @Test fun loadsRequestAndDocument() {
        val request = api.fetchRequest("req-00001", "tok")
        assertEquals("Договор", request.document.title)
        assertEquals(pdf.size, request.document.fileSize)
        val (bytes, hash) = api.downloadDocument(request.documentDownloadPath, "tok")
        assertArrayEquals(pdf, bytes)
        assertEquals(request.document.fileSha256, hash)
        assertEquals("PENDING", api.fetchStatus("req-00001", "tok", false))
    }

    @Test fun submissionsAreCheckedAndRecordedOnce() {
        val hash = api.downloadDocument("/api/mobile-sign/req-00001/document", "tok").second
        val response = api.submitSignature("req-00001", "tok", cms(pdf, false), mapOf("iin" to null), hash)
        assertEquals("SIGNED" to "VALID", response.status to response.cryptoStatus)
        assertEquals("SIGNED", api.fetchStatus("req-00001", "tok", false))
        assertEquals(409, code { api.submitSignature("req-00001", "tok", cms(pdf, false), emptyMap(), hash) })

        service.addAuthRequest("auth-0001", "tok", "challenge-1", "INDIVIDUAL", later)
        val challenge = api.fetchMobileAuth("auth-0001", "tok").challenge
        assertEquals("AUTHENTICATED", api.submitMobileAuth("auth-0001", "tok", cms(challenge.toByteArray(), true), emptyMap()).status)
    }

    @Test fun errorsAreWordedInRussian() {
        service.addSigningRequest("req-old01", "tok", pdf, "a.pdf", "A", Instant.now().minusSeconds(1), "O", null, "U", null)
        assertEquals(401, code { api.fetchRequest("req-00001", "wrong") })
        assertEquals(404, code { api.fetchMobileAuth("nope-0001", "tok") })
        assertEquals("EXPIRED", api.fetchRequest("req-old01", "tok").status)
        assertEquals(410, code { api.submitSignature("req-old01", "tok", cms(pdf, false), emptyMap(), "00") })
        // The server's own HTML 404 page is no JSON: the status wording still comes through.
        assertEquals("HTTP 404", assertThrows(ApiException::class.java) { api.downloadDocument("/missing", "tok") }.message)
    }

    /** Runs the call, expecting an ApiException worded as ErrorMessages words that HTTP status. */
    private fun code(call: () -> Unit): Int {
        val text = ErrorMessages.russian(assertThrows(ApiException::class.java) { call() })
        return listOf(401, 404, 409, 410).first { ErrorMessages.httpStatusMessage(it) == text }
    }

    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    private val cert by lazy {
        val name = X500Name("CN=Test")
        JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 60_000), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
    }

    private fun cms(data: ByteArray, attached: Boolean): String {
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, cert))
            addCertificate(cert)
        }
        return Base64.getEncoder().encodeToString(generator.generate(CMSProcessableByteArray(data), attached).encoded)
    }
}
