/*
 * Runs SigningApiClient against a local SigningService. It covers loading a request and its
 * document, reading the status, and how HTTP failures become an ApiException with Russian wording.
 * The service address reaches the client only through the renlelia.api.base property, which is set
 * before each test and cleared after.
 */
package kz.renlelia.signer.data

import java.time.Instant
import kz.renlelia.signer.util.ErrorMessages
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import stubs.service.SigningService

class SigningApiClientTest {
    private val service = SigningService()
    /**
     * The client is built before setUp sets the property, so it must read the property on each
     * call.
     */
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
        // The 13 bytes of pdf come back as the file size.
        assertEquals(pdf.size, request.document.fileSize)
        val (bytes, hash) = api.downloadDocument(request.documentDownloadPath, "tok")
        assertArrayEquals(pdf, bytes)
        // The hash that downloadDocument returns must equal the SHA-256 the request announces.
        assertEquals(request.document.fileSha256, hash)
        assertEquals("PENDING", api.fetchStatus("req-00001", "tok", false))
    }

    @Test fun errorsAreWordedInRussian() {
        service.addSigningRequest("req-old01", "tok", pdf, "a.pdf", "A", Instant.now().minusSeconds(1), "O", null, "U", null)
        assertEquals(401, code { api.fetchRequest("req-00001", "wrong") })
        assertEquals(404, code { api.fetchMobileAuth("nope-0001", "tok") })
        // An expired request still loads, with status EXPIRED; only submitting to it is refused.
        assertEquals("EXPIRED", api.fetchRequest("req-old01", "tok").status)
        assertEquals(410, code { api.submitSignature("req-old01", "tok", "MA==", emptyMap(), "00") })
        // The server's own HTML 404 page is no JSON: the status wording still comes through.
        assertEquals("HTTP 404", assertThrows(ApiException::class.java) { api.downloadDocument("/missing", "tok") }.message)
    }

    /** Runs the call, expecting an ApiException worded as ErrorMessages words that HTTP status. */
    private fun code(call: () -> Unit): Int {
        val text = ErrorMessages.russian(assertThrows(ApiException::class.java) { call() })
        // Maps the Russian text back to its status. A text matching none of the three fails on
        // first().
        return listOf(401, 404, 410).first { ErrorMessages.httpStatusMessage(it) == text }
    }
}
