package kz.renlelia.signer.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.RandomAccessFile
import kz.renlelia.signer.R
import kz.renlelia.signer.TestKeys
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocalActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Built on first use and taken through setup(), so each test gets a resumed activity.
     */
    private val activity by lazy { Robolectric.buildActivity(LocalActivity::class.java).setup().get() }
    private val binding get() = activity.binding
    /**
     * Its text is searched for again inside the attached CMS by the tampering step.
     */
    private val document by lazy { tmp.newFile("contract.txt").apply { writeText("document-to-sign") } }
    private val key by lazy { TestKeys.p12(tmp.root) }
    /**
     * The verdict a good signature earns: the three strings joined by commas.
     */
    private val valid by lazy {
        listOf(R.string.local_signature_valid, R.string.local_time_valid, R.string.local_trusted)
            .joinToString(", ") { activity.getString(it) }
    }

    /**
     * Sharing goes through FileProvider, whose cached roots would otherwise keep pointing at this
     * test's folder.
     */
    @After fun tearDown() = forgetFileProviderRoots()

    private fun await(done: () -> Boolean) = awaitMain({ "status: ${binding.status.text}" }, done)

    /**
     * Busy covers the background work that a click started, so the status is read only once that
     * work ends.
     */
    private fun status(): String { await { !activity.busy }; return binding.status.text.toString() }

    private fun dialog() = shownDialog()

    /** Clicks [button] and answers the picker it opens with [file]. */
    private fun pick(button: View, file: File) {
        // Writing through a file:// descriptor needs java.io opened to reflection; a stream stands in.
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { file.outputStream() }
        button.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling runs what the result delivery posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sign(file: File, password: String = "secret1", detached: Boolean = false): String {
        binding.homeSign.performClick()
        pick(binding.pickDocument, file)
        pick(binding.pickKey, key)
        if (detached) { binding.advanced.performClick(); binding.detached.isChecked = true }
        binding.password.setText(password)
        binding.run.performClick()
        // Signing may stop at a list dialog or finish at once, e.g. on a wrong password. When a
        // dialog shows, its first item is chosen.
        await { !activity.busy || dialog() != null }
        dialog()?.listView?.performItemClick(null, 0, 0)
        return status()
    }

    /** Back to the home screen, confirming the leave question when it comes. */
    private fun home() {
        binding.back.performClick()
        // The leave question only appears while a result is unsaved, hence the null-safe click.
        dialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(binding.home.isShown)
        assertFalse(LocalActivity.hasPendingOperation)
    }

    private fun verify(signature: File): String {
        binding.homeVerify.performClick()
        pick(binding.pickSignature, signature)
        return status()
    }

    @Test fun signsSavesSharesAndChecksTheResult() {
        assertEquals(activity.getString(R.string.local_signed), sign(document))
        // The new result is unsaved, so the static flag is set.
        assertTrue(LocalActivity.hasPendingOperation)
        // An unsaved result makes Back ask first; staying keeps the form.
        activity.onBackPressedDispatcher.onBackPressed()
        val leave = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(leave.isShowing)
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(binding.form.isShown)

        val saved = tmp.newFile("contract.cms")
        pick(binding.save, saved)
        assertEquals(activity.getString(R.string.local_saved), status())
        assertArrayEquals(activity.state.result, saved.readBytes())
        // Saving clears the flag.
        assertFalse(LocalActivity.hasPendingOperation)

        binding.share.performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("kz.renlelia.signer.fileprovider", shared.authority)
        // The shared copy sits in the cache's shared folder, named after the document plus .cms.
        assertArrayEquals(saved.readBytes(), File(activity.cacheDir, "shared/contract.txt.cms").readBytes())

        binding.checkResult.performClick()
        assertTrue(status(), status().contains("ТЕСТОВ ТЕСТ: $valid"))
    }

    @Test fun verifiesDetachedAndTamperedAndShowsErrors() {
        assertEquals(activity.getString(R.string.local_signed_detached), sign(document, detached = true))
        val detached = tmp.newFile("detached.cms").apply { writeBytes(activity.state.result!!) }
        home()
        // A detached CMS alone cannot be checked, so Run stays disabled until the document is
        // picked.
        assertEquals(activity.getString(R.string.local_need_original), verify(detached))
        assertFalse(binding.run.isEnabled)
        pick(binding.pickDocument, document)
        binding.run.performClick()
        assertTrue(status(), status().contains("ТЕСТОВ ТЕСТ: $valid"))
        home()

        // One byte of the content inside an attached CMS changed: the signature no longer holds.
        sign(document)
        val cms = activity.state.result!!.copyOf()
        // ISO-8859-1 maps each byte to one char, so the text index is the byte offset. The
        // lower-case d there becomes D.
        cms[String(cms, Charsets.ISO_8859_1).indexOf("document-to-sign")] = 'D'.code.toByte()
        home()
        assertEquals(activity.getString(R.string.local_attached_ready), verify(tmp.newFile("tampered.cms").apply { writeBytes(cms) }))
        binding.run.performClick()
        assertTrue(status(), status().contains(activity.getString(R.string.local_signature_invalid)))
        home()

        assertEquals("Неверный пароль ЭЦП", sign(document, password = "wrong"))
        home()
        // setLength makes a file one byte over 16 MiB without writing any content, and signing
        // refuses it.
        val large = tmp.newFile("large.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(16L * 1024 * 1024 + 1) } }
        assertEquals(activity.getString(R.string.local_too_large), sign(large))
    }
}
