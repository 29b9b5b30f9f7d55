// The start: opens the app in its host (Robolectric) against the stand-in signing service.
// Run through ./start [link] [document] [key.p12 password]; not part of the test suite.
package stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kz.renlelia.signer.R
import kz.renlelia.signer.ui.LocalActivity
import kz.renlelia.signer.ui.SignActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.service.SigningService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        val service = SigningService().start()
        System.setProperty("renlelia.api.base", service.baseUrl())
        val path = System.getProperty("start.document").orEmpty()
        val document = if (path.isBlank()) SAMPLE_PDF.toByteArray() else File(path).readBytes()
        val expires = Instant.now().plus(1, ChronoUnit.DAYS)
        service.addSigningRequest("demo-sign-0001", TOKEN, document, if (path.isBlank()) "dogovor.pdf" else File(path).name,
            "Договор поставки № 17", expires, "ТОО «Пример»", "123456789012", "Тестов Тест", "900101******")
        service.addAuthRequest("demo-auth-0001", TOKEN, "login-" + System.nanoTime(), "INDIVIDUAL", expires)
        println("Stand-in signing service: ${service.baseUrl()}")
        println("Signing link: https://service.example/mobile-sign/demo-sign-0001?accessToken=$TOKEN")
        println("Login link:   https://service.example/mobile-auth/demo-auth-0001?accessToken=$TOKEN")
        val link = System.getProperty("start.link").orEmpty()
        val activity = if (link.isBlank()) Robolectric.buildActivity(LocalActivity::class.java).setup().get()
        else Robolectric.buildActivity(SignActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        settle()
        val key = System.getProperty("start.key").orEmpty()
        if (key.isNotBlank() && activity is SignActivity) signWith(activity, File(key), System.getProperty("start.password").orEmpty())
        val root = activity.window.decorView
        println("--- Screen (${activity.javaClass.simpleName}) ---")
        printTexts(root)
        val png = File("target/screen.png").absoluteFile
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        service.stop()
    }

    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    /** Picks the key file, types the password, presses Sign and confirms the first certificate. */
    private fun signWith(activity: SignActivity, key: File, password: String) {
        activity.requireViewById<View>(R.id.chooseKeyButton).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(key)))
        activity.requireViewById<EditText>(R.id.passwordInput).setText(password)
        activity.requireViewById<View>(R.id.signButton).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView?.performItemClick(null, 0, 0)
        settle()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { if (view is EditText) view.hint?.toString().orEmpty() else "" }
            val kind = when { view is Button -> "[кнопка${if (view.isEnabled) "" else ", неактивна"}] "; view is EditText -> "[поле] "; else -> "" }
            if (text.isNotBlank()) println(kind + text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private companion object {
        const val TOKEN = "demo-token-123"
        const val SAMPLE_PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
            "trailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
