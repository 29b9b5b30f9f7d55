/*
 * Runs a three-screen flow (home, sign, verify) whose data lives in the LocalFilesState view model
 * and so survives recreation. render() redraws every view from that state plus the busy and
 * unsaved flags, and it must run after each change. File pickers store Uris in the state, and
 * work() runs each job in lifecycleScope behind a busy flag and a progress message. Signing keeps
 * the CMS in state.result until it is saved or shared; verification turns each signer into one
 * line of status text.
 */
package kz.renlelia.signer.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.KalkanCryptoProvider
import kz.renlelia.signer.databinding.ActivityLocalBinding
import kz.renlelia.signer.ui.LocalFilesState.Screen

/** The launcher: signs a local file with a .p12 key and verifies CMS files, all on the device. */
class LocalActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityLocalBinding
    internal val state: LocalFilesState by viewModels()
    /**
     * Set true by work(); while it is true, every picker and action is disabled.
     */
    internal var busy = false
    // True from signing until the result is saved; leaving then asks first.
    private var unsaved = false
    private var job: Job? = null
    /** Display names already looked up, so render() asks the content resolver once per file. */
    private val names = HashMap<Uri, String>()

    private val pickDocument = picker { state.document = it }
    private val pickKey = picker { state.key = it }
    private val pickSignature = picker { uri ->
        state.signature = uri; state.document = null; state.needsOriginal = false
        work { applySignaturePicker(uri) }
    }
    private val saveResult = registerForActivityResult(ActivityResultContracts.CreateDocument(CMS)) { uri ->
        val result = state.result
        // unsaved clears only after the write returns, so a failing write leaves it set and
        // leaving still asks first.
        if (uri != null && result != null) work { saveToPickedFile(uri, result); unsaved = false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The password never reaches the instance-state bundle.
        binding.password.isSaveEnabled = false
        // The flag outlives a recreated screen, as the state does.
        unsaved = hasPendingOperation && state.result != null
        binding.homeSign.setOnClickListener { open(Screen.SIGN) }
        binding.homeVerify.setOnClickListener { open(Screen.VERIFY) }
        binding.back.setOnClickListener { leave() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
        binding.pickDocument.setOnClickListener { pickDocument.launch(arrayOf("*/*")) }
        binding.pickKey.setOnClickListener { pickKey.launch(arrayOf("application/x-pkcs12", "application/pkcs12", "*/*")) }
        binding.pickSignature.setOnClickListener { pickSignature.launch(arrayOf(CMS, "*/*")) }
        // show() adds a read grant, so the viewer can open the picked document's Uri.
        binding.viewDocument.setOnClickListener { state.document?.let { show(Intent(Intent.ACTION_VIEW).setDataAndType(it, contentResolver.getType(it))) } }
        binding.password.doAfterTextChanged { render() }
        binding.detached.isVisible = state.detached
        binding.advanced.setOnClickListener { binding.detached.isVisible = !binding.detached.isVisible }
        binding.detached.setOnCheckedChangeListener { _, checked -> state.detached = checked }
        // On the verify screen, the run button checks the picked signature file and passes null as
        // the in-memory result.
        binding.run.setOnClickListener { if (state.screen == Screen.SIGN) sign() else state.signature?.let { verify(null, it) } }
        // The suggested file name is the document's display name plus ".cms".
        binding.save.setOnClickListener { saveResult.launch(name(state.document) + ".cms") }
        binding.share.setOnClickListener { share() }
        binding.checkResult.setOnClickListener { verify(state.result, null) }
        render()
    }

    internal fun render() {
        val screen = state.screen
        val sign = screen == Screen.SIGN
        binding.home.isVisible = screen == Screen.HOME
        binding.form.isVisible = !binding.home.isVisible; binding.back.isVisible = binding.form.isVisible
        // The title becomes local_verify only when the form is shown outside the sign screen;
        // otherwise it is local_home.
        binding.title.setText(if (sign) R.string.local_sign else if (binding.form.isVisible) R.string.local_verify else R.string.local_home)
        binding.run.setText(if (sign) R.string.local_sign else R.string.local_verify)
        binding.pickDocument.isVisible = sign || state.needsOriginal; binding.documentName.isVisible = binding.pickDocument.isVisible
        binding.documentName.text = name(state.document)
        binding.viewDocument.isVisible = state.document != null
        binding.pickSignature.isVisible = !sign; binding.signatureName.isVisible = !sign
        binding.signatureName.text = name(state.signature)
        binding.keyFields.isVisible = sign; binding.advanced.isVisible = sign
        binding.keyName.text = name(state.key)
        // The detached option is hidden on the verify screen, whatever the advanced toggle set.
        if (!sign) binding.detached.isVisible = false
        // Signing needs a document, a key and a non-empty password. Verifying needs a signature
        // and, when needsOriginal is set, the original document too.
        val ready = if (sign) state.document != null && state.key != null && !binding.password.text.isNullOrEmpty()
        else state.signature != null && (!state.needsOriginal || state.document != null)
        binding.run.isEnabled = ready && !busy
        listOf(binding.pickDocument, binding.pickKey, binding.pickSignature, binding.detached, binding.save, binding.share, binding.checkResult).forEach { it.isEnabled = !busy }
        listOf(binding.save, binding.share, binding.checkResult).forEach { it.isVisible = sign && state.result != null }
        binding.progress.isVisible = busy
        binding.status.text = state.message; binding.status.isVisible = state.message.isNotEmpty()
        // Set last, so the companion flag matches the state just drawn.
        hasPendingOperation = busy || unsaved
    }

    /** Reads at most [limit] bytes of [uri]; a longer or unreadable file throws with the text to show. */
    internal fun read(uri: Uri, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Any failure, including a null stream, becomes an IOException carrying the text to show.
        try {
            contentResolver.openInputStream(uri)!!.use { input ->
                val buffer = ByteArray(65_536)
                var n = 0
                // The loop stops once the copy exceeds limit, so at most limit plus one buffer is
                // read. With limit 100000, two reads give 131072 bytes and the size check throws;
                // a file of exactly limit bytes passes.
                while (out.size() <= limit && input.read(buffer).also { n = it } >= 0) out.write(buffer, 0, n)
            }
        } catch (e: Exception) { throw IOException(getString(R.string.local_read_failed), e) }
        if (out.size() > limit) throw IOException(getString(R.string.local_too_large))
        return out.toByteArray()
    }

    /**
     * A cancelled picker returns null and changes nothing. A new file drops the previous result
     * and its unsaved mark before the handler stores it.
     */
    private fun picker(onPicked: (Uri) -> Unit) = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { state.result = null; unsaved = false; onPicked(uri); render() }
    }

    /** launchWorkBlock shows the outcome of [block] and ends the busy state. */
    private fun work(block: suspend CoroutineScope.() -> Unit) {
        busy = true; state.message = getString(R.string.local_processing); render()
        // The job is kept so home() can cancel it; lifecycleScope also cancels it when the
        // activity is destroyed.
        job = lifecycleScope.launch { launchWorkBlock(this, block) }
    }

    private fun sign() {
        val document = state.document ?: return; val key = state.key ?: return
        val text = binding.password.text
        // The password is copied out of the field into a CharArray, which the finally block wipes
        // whether signing succeeds or throws.
        val password = CharArray(text?.length ?: 0).also { text?.getChars(0, it.size, it, 0) }
        work {
            try {
                val bytes = withContext(Dispatchers.IO) { readSigningBytes(document) }
                val provider = KalkanCryptoProvider(applicationContext, chooser = { chooseCertificateOnMain(it) })
                // The document bytes are zeroed once signing ends, even on failure.
                val result = try { signedResult(provider, key, password, bytes, state.detached) } finally { bytes.fill(0) }
                // The provider returns Base64; save, share and check all work on the decoded CMS
                // bytes.
                state.result = Base64.decode(result.cmsBase64, Base64.DEFAULT)
                unsaved = true
                state.message = getString(if (state.detached) R.string.local_signed_detached else R.string.local_signed)
            } finally { KalkanCryptoProvider.clearPassword(password) }
        }
    }

    /** Verifies [result] or the file [uri]: one line per signer, its owner and what holds. */
    private fun verify(result: ByteArray?, uri: Uri?) = work {
        val signers = withContext(Dispatchers.IO) { verification(result, uri) }.signers
        // Each signer gives one line: its owner, then its signature, time and trust verdicts
        // joined by commas.
        state.message = getString(R.string.local_verification_result, signers.joinToString("\n") {
            it.owner + ": " + listOf(
                if (it.signatureValid) R.string.local_signature_valid else R.string.local_signature_invalid,
                if (it.timeValid) R.string.local_time_valid else R.string.local_time_invalid,
                if (it.trusted) R.string.local_trusted else R.string.local_untrusted,
            ).joinToString(", ") { id -> getString(id) }
        })
    }

    private fun share() {
        val result = state.result ?: return
        // The file goes to cacheDir/shared under the document's name and overwrites an earlier
        // share of the same name; FileProvider then exposes it through the app's ".fileprovider"
        // authority.
        val file = File(File(cacheDir, "shared").apply { mkdirs() }, name(state.document) + ".cms").apply { writeBytes(result) }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        show(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(CMS).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), getString(R.string.local_share)))
    }

    /**
     * When no app handles the intent, a toast is shown and the exception goes no further.
     */
    private fun show(intent: Intent) = try {
        startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, R.string.local_no_viewer, Toast.LENGTH_SHORT).show()
    }

    private fun open(screen: Screen) { state.reset(); state.screen = screen; render() }

    /** Back from a form returns home, asking first while work runs or a result is unsaved. */
    private fun leave() {
        if (state.screen == Screen.HOME) return finish()
        if (!busy && !unsaved) return home()
        AlertDialog.Builder(this).setTitle(R.string.local_leave_title).setMessage(R.string.local_leave_message)
            .setNegativeButton(R.string.stay_here, null).setPositiveButton(R.string.back) { _, _ -> home() }.show()
    }

    /**
     * Unchecking detached fires its listener, which resets state.detached before open() resets the
     * rest of the state.
     */
    private fun home() { job?.cancel(); unsaved = false; binding.detached.isChecked = false; open(Screen.HOME) }

    /** The file's display name (its last path segment when the provider gives none), or "no file". */
    private fun name(uri: Uri?): String = uri?.let {
        // Names are cached per Uri for this activity's life. A failed or empty query falls back to
        // the last path segment, then to the whole Uri string.
        names.getOrPut(it) {
            runCatching {
                contentResolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull() ?: it.lastPathSegment ?: it.toString()
        }
    } ?: getString(R.string.local_file)

    companion object {
        private const val CMS = "application/pkcs7-signature"

        /** True while work runs or a signed result is unsaved, so a link asks before replacing it. */
        @Volatile var hasPendingOperation = false
            // Only render() writes it, on the main thread; @Volatile lets other threads read the
            // latest value.
            private set
    }
}
