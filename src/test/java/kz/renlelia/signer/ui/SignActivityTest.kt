/*
 * Drives SignActivity from service links against a local SigningService. It covers signing and
 * returning, login, missing and foreign links, document preview, and remembered keys. It also
 * covers recovery after recreation, leave questions and error wording. Each open() builds a new
 * activity from a VIEW intent, and the service address is passed through the renlelia.api.base
 * property. ready() and signConfirmed() walk through the key pick, the password and the
 * certificate confirmation, waiting on the main looper while background calls run.
 */
package kz.renlelia.signer.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import kz.renlelia.signer.R
import kz.renlelia.signer.TestKeys
import kz.renlelia.signer.data.SigningApiClient
import kz.renlelia.signer.util.ErrorMessages
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val service = stubs.service.SigningService()
    private val pdf = "%PDF-1.4 test".toByteArray()
    private val key by lazy { TestKeys.p12(tmp.root) }
    /**
     * Replaced by every open(), so the helpers always act on the latest screen.
     */
    private lateinit var activity: SignActivity

    @Before fun setUp() {
        service.start()
        System.setProperty("renlelia.api.base", service.baseUrl())
        request("sign-0001")
    }

    @After fun tearDown() {
        // The flag is static, so a value set by one test would otherwise carry into the next.
        pending(false)
        System.clearProperty("renlelia.api.base")
        service.stop()
        forgetFileProviderRoots()
    }

    /**
     * Sets LocalActivity's static flag by reflection, as an unsaved local result would.
     */
    private fun pending(on: Boolean) = LocalActivity::class.java.getDeclaredField("hasPendingOperation")
        .apply { isAccessible = true }.setBoolean(null, on)

    /**
     * Requests last ten minutes unless an expiry is given; a past expiry makes them expired.
     */
    private fun request(id: String, expires: Instant = Instant.now().plusSeconds(600)) = service.addSigningRequest(
        id, "tok", pdf, "contract.pdf", "Договор поставки", expires, "ТОО Тест", "123456789012", "Тестов Т.", "90****123")

    private fun link(id: String = "sign-0001", kind: String = "sign", token: String = "tok") =
        "https://service.example/mobile-$kind/$id?accessToken=$token"

    private fun open(link: String?, state: Bundle? = null) {
        val controller = Robolectric.buildActivity(SignActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)))
        // A saved-state Bundle makes setup() behave like a recreated screen.
        activity = (if (state == null) controller.setup() else controller.setup(state)).get()
    }

    private fun <T : View> v(id: Int): T = activity.findViewById<T>(id)!!
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun dialog() = shownDialog()

    private fun await(done: () -> Boolean) = awaitMain({ "${text(R.id.statusText)} / ${text(R.id.resultText)}" }, done)

    /** Picks the key through the document picker, types the password, waits until Sign is enabled. */
    private fun ready(password: String = "secret1") {
        v<View>(R.id.chooseKeyButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(key)))
        // Dropping the picker intent leaves later nextStartedActivity reads to what the screen
        // starts afterwards.
        shadowOf(activity).clearNextStartedActivities()
        v<TextView>(R.id.passwordInput).text = password
        // With no password, Sign stays disabled, so there is nothing to wait for.
        if (password.isNotEmpty()) await { v<View>(R.id.signButton).isEnabled }
    }

    /** Signs, confirms the first certificate in the picker and waits for the outcome. */
    private fun signConfirmed(): String {
        v<View>(R.id.signButton).performClick()
        await { dialog()?.listView != null }
        dialog()!!.listView.performItemClick(null, 0, 0)
        // The return button appears once the outcome is final.
        await { v<View>(R.id.returnButton).isShown }
        return text(R.id.resultText)
    }

    @Test fun signsDocumentFromLinkAndReturns() {
        open(link())
        ready()
        assertEquals("Договор поставки", text(R.id.documentTitle))
        // 13 Б is the 13-byte size of pdf.
        assertEquals(str(R.string.document_ready_meta, "13 Б"), text(R.id.documentMeta))
        v<View>(R.id.signButton).performClick()
        await { dialog()?.listView != null }
        val picker = dialog()!!
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button opens the certificate's details over the picker.
        val details = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        val cert = KeyStore.getInstance("PKCS12", BouncyCastleProvider()).apply { key.inputStream().use { load(it, "secret1".toCharArray()) } }
            .getCertificate("user") as X509Certificate
        // TestKeys uses the issue time as the serial, so the certificate is read back from the key
        // file.
        assertTrue(details, details.contains(cert.subjectX500Principal.name) && details.contains(cert.serialNumber.toString(16)))
        dialog()!!.dismiss()
        // The screen is marked as task root before confirming, and the test then expects the
        // return link to open and the activity to finish.
        shadowOf(activity).setIsTaskRoot(true)
        picker.listView.performItemClick(null, 0, 0)
        await { v<View>(R.id.returnButton).isShown }
        assertEquals(str(R.string.sign_success_result) + " · " + str(R.string.crypto_valid), text(R.id.resultText))
        // A fresh client confirms that the service itself recorded the signature.
        assertEquals("SIGNED", SigningApiClient().fetchStatus("sign-0001", "tok", false))
        // The return intent is read only after the main clock moves 700 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, back.action)
        assertEquals("https://service.example/return/sign-0001", back.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test fun logsInFromLink() {
        service.addAuthRequest("auth-0001", "tok", "challenge-42", "INDIVIDUAL", Instant.now().plusSeconds(600))
        open(link("auth-0001", "auth"))
        ready()
        assertEquals(str(R.string.auth_status_loaded), text(R.id.statusText))
        assertEquals(str(R.string.auth_success_result), signConfirmed())
        // true selects the login request's status, unlike the false used for signing.
        assertEquals("AUTHENTICATED", SigningApiClient().fetchStatus("auth-0001", "tok", true))
    }

    @Test fun noLinkWaitsAndBadLinkIsRefused() {
        open(null)
        assertEquals(str(R.string.empty_request_title), text(R.id.screenTitle))
        // Without a request, the Sign button opens the service's own site.
        v<View>(R.id.signButton).performClick()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://service.example"), home.action to home.data)
        // A link to another host is refused as invalid.
        open("https://other.example/mobile-sign/sign-0001?accessToken=tok")
        assertEquals(str(R.string.invalid_request_title), text(R.id.screenTitle))
    }

    @Test fun viewsDocumentThroughFileProvider() {
        open(link())
        // The view button enables once the document is available.
        await { v<View>(R.id.viewDocumentButton).isEnabled }
        v<View>(R.id.viewDocumentButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://kz.renlelia.signer.fileprovider", "${view.data!!.scheme}://${view.data!!.authority}")
        assertEquals("application/pdf", view.type)
        // The preview copy is the only file in cacheDir/previews, and it holds the pdf bytes.
        assertArrayEquals(pdf, File(activity.cacheDir, "previews").listFiles()!!.single().readBytes())
    }

    @Test fun remembersAndForgetsKey() {
        open(null)
        // An empty password skips the wait, so only the key pick happens.
        ready("")
        // A new activity still shows the key, so the choice outlives the screen.
        open(null)
        assertEquals(str(R.string.certificate_file, key.name), text(R.id.certificateInfo))
        assertTrue(v<View>(R.id.forgetKeyButton).isVisible)
        v<View>(R.id.forgetKeyButton).performClick()
        open(null)
        assertEquals(str(R.string.certificate_info), text(R.id.certificateInfo))
        assertFalse(v<View>(R.id.forgetKeyButton).isVisible)
    }

    private fun recovered() {
        // submit_started marks a recreation that happened during submission.
        open(link(), Bundle().apply { putBoolean("submit_started", true) })
        await { text(R.id.resultText).isNotEmpty() }
    }

    @Test fun recreatedScreenRecoversStatusInsteadOfSigning() {
        recovered()
        // The screen asks the service for the status instead of signing again.
        assertEquals(str(R.string.operation_status_recovery, str(R.string.status_pending)), text(R.id.resultText))
        ready("")
        v<TextView>(R.id.passwordInput).text = "secret1"
        // Sign stays disabled after recovery, even with a key and a password.
        assertFalse(v<View>(R.id.signButton).isEnabled)
    }

    @Test fun backAndNewLinkAskFirst() {
        recovered()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(str(R.string.back_while_submitting_title), shadowOf(dialog()!!).title)
        // Back during submission asks instead of leaving.
        assertFalse(activity.isFinishing)
        pending(true)
        open(link())
        // A new link while a local result is pending asks first, and confirming loads the request.
        assertEquals(str(R.string.local_edo_title), shadowOf(dialog()!!).title)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { text(R.id.documentTitle) == "Договор поставки" }
    }

    @Test fun errorsAreShownInRussian() {
        open(link())
        ready("")
        // An empty password is flagged under the field and keeps Sign disabled.
        await { v<TextInputLayout>(R.id.passwordLayout).helperText == str(R.string.error_password_required) }
        assertFalse(v<View>(R.id.signButton).isEnabled)
        ready("wrong")
        v<View>(R.id.signButton).performClick()
        // A wrong password is reported in Russian before any certificate is chosen.
        await { text(R.id.resultText).isNotEmpty() }
        assertEquals("Неверный пароль ЭЦП", text(R.id.resultText))

        // The document changed after the request was made, so its hash no longer matches.
        request("sign-0002"); service.changeDocument("sign-0002", "%PDF-1.4 other".toByteArray())
        request("sign-0003", Instant.now().minusSeconds(1))
        for ((link, expected) in listOf(link("sign-0002") to str(R.string.error_hash_mismatch),
                link("sign-0003") to str(R.string.request_expired_reopen),
                link("sign-9999") to ErrorMessages.httpStatusMessage(404),
                link(token = "bad") to ErrorMessages.httpStatusMessage(401))) {
            open(link)
            // Each failing link ends at the return button, with the error shown in the status
            // text.
            await { v<View>(R.id.returnButton).isShown }
            assertEquals(expected, text(R.id.statusText))
        }
    }
}
