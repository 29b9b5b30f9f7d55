/*
 * Runs a screen that signs a document or confirms a login using a local key file, starting from a
 * deep link. handleIntent checks the link and resets all state. It then starts loadSignRequest or
 * loadAuthRequest, which fetch the request and, in sign mode, download and hash-check the
 * document. performSign reads the password, signs off the main thread, submits the result and
 * schedules the return to the caller. Every coroutine captures operationId and touches the UI only
 * while it still matches, so a new intent, Back or destruction voids older work. updateSignEnabled
 * redraws buttons and status from the shared phase and flags after nearly every change.
 */
package kz.renlelia.signer.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay
import kz.renlelia.signer.R
import kz.renlelia.signer.crypto.KalkanCryptoProvider
import kz.renlelia.signer.crypto.MockCryptoProvider
import kz.renlelia.signer.data.ApiException
import kz.renlelia.signer.data.KeystorePreferences
import kz.renlelia.signer.data.SigningApiClient
import kz.renlelia.signer.data.SigningRequestDto
import kz.renlelia.signer.databinding.ActivitySignBinding
import kz.renlelia.signer.util.ErrorMessages

class SignActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySignBinding
    private lateinit var keyPrefs: KeystorePreferences

    /**
     * Holds the operation generation id, the phase and the submitted flag; the operationId, phase
     * and submitted properties below only forward to it, so all three share one state object.
     */
    private val operation = OperationState()
    private var keyUri: Uri? = null
    private var requestId: String? = null
    private var accessToken: String? = null
    /**
     * Filled only from a successful submit response and cleared by handleIntent. The returnUrl
     * query parameter of the link is checked but never copied here.
     */
    private var returnUrl: String? = null
    // Set when the activity is recreated after a submission had already started.
    private var recovering = false

    /**
     * Kept so handleIntent and onDestroy can zero the password characters if a signing job is
     * still holding them.
     */
    private var activePassword: CharArray? = null
    private var requestJob: Job? = null
    private var signJob: Job? = null
    private var returnJob: Job? = null
    /**
     * Blocks a second performSign while a signature is being produced. It also keeps the key
     * buttons disabled.
     */
    private var signingInProgress = false
    /**
     * Set after a failure that happened before submission, so updateSignEnabled shows the error
     * icon and colour while the phase is back at READY.
     */
    private var recoverableError = false
    /**
     * While true, updateSignEnabled returns early and leaves the main button enabled. With no
     * requestId, that button opens the service home page.
     */
    private var emptyRequestState = false
    private var detailsExpanded = false

    /**
     * Holds the downloaded document in sign mode or the challenge bytes in auth mode.
     * documentLoading stays true until the load coroutine's finally block, and performSign polls
     * it to wait for a running download.
     */
    internal var documentBytes: ByteArray? = null
    internal var documentSha256: String? = null
    internal var documentLoading = false
    private var signingRequest: SigningRequestDto? = null
    private var authChallenge: String? = null
    private var previewFile: File? = null
    /**
     * Generation id of the current operation. It is replaced by handleIntent and set to null in
     * onDestroy, so any coroutine that captured the old value stops touching the UI.
     */
    internal var operationId: String?
        get() = operation.generation
        set(value) { operation.generation = value }
    private var phase: OperationState.Phase
        get() = operation.phase
        set(value) { operation.phase = value }
    private var submitted: Boolean
        get() = operation.submitted
        set(value) { operation.submitted = value }
    enum class Mode { SIGN_DOCUMENT, AUTH_LOGIN }
    var mode: Mode = Mode.SIGN_DOCUMENT
    val api = SigningApiClient()

    /**
     * Opens the system picker for a PKCS#12 key file. A chosen URI is saved through keyPrefs so
     * restoreKeyUri can reuse it after a restart. A cancelled pick returns null and changes
     * nothing.
     */
    private val openKeyLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            keyPrefs.saveKeyUri(this, uri)
            keyUri = uri
            binding.certificateInfo.text = getString(R.string.certificate_file, uri.lastPathSegment ?: uri.toString())
            binding.forgetKeyButton.isVisible = true
            updateSignEnabled()
        }

    /**
     * recovering must be read from savedInstanceState before handleIntent runs, because the load
     * functions check it to choose between querying the status and loading the request again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivitySignBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.getInsetsController(window, binding.root).isAppearanceLightNavigationBars = resources.getBoolean(R.bool.light_system_bars)
        // Stops the password field from saving its text into the instance state Bundle, so a typed
        // password does not survive recreation.
        binding.passwordInput.isSaveEnabled = false
        binding.passwordInput.isSaveFromParentEnabled = false
        // True when the saved state says a submission had started. The recreated activity then
        // asks the server for the status instead of offering to sign again.
        recovering = savedInstanceState?.getBoolean("submit_started") == true
        title = getString(R.string.app_name)
        keyPrefs = KeystorePreferences(this)
        restoreKeyUri()
        // Places the footer for the current font scale before any insets arrive. The insets
        // listener moves it again whenever the keyboard appears or hides.
        placeActionFooter(false)
        setupKeyboardInsets()

        binding.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = updateSignEnabled()
        })
        // The keyboard Done action signs only when the sign button is enabled, so it obeys the
        // same checks as a tap.
        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && binding.signButton.isEnabled) {
                performSign()
                true
            } else false
        }
        binding.passwordInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) scrollPasswordIntoView() }
        binding.chooseKeyButton.setOnClickListener {
            openKeyLauncher.launch(arrayOf("application/x-pkcs12", "application/pkcs12", "*/*"))
        }
        binding.forgetKeyButton.setOnClickListener { forgetKey() }
        binding.viewDocumentButton.setOnClickListener { openDocumentPreview() }
        // With no loaded request, the same button opens the service home page instead of signing.
        binding.signButton.setOnClickListener { if (requestId == null) openTeginHome() else performSign() }
        binding.backButton.setOnClickListener { handleBack() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handleBack() }
        })

        binding.detailsButton.setOnClickListener {
            detailsExpanded = !detailsExpanded
            binding.detailsButton.setText(if (detailsExpanded) R.string.hide_details else R.string.details)
            ViewCompat.setStateDescription(binding.detailsButton, if (detailsExpanded) {
                getString(R.string.details_expanded)
            } else {
                getString(R.string.details_collapsed)
            })
            binding.detailsText.animateVisibility(detailsExpanded)
        }
        binding.returnButton.setOnClickListener {
            val destination = returnUrl
            if (isTaskRoot && !destination.isNullOrBlank()) openReturnUrl() else finish()
        }
        // When LocalActivity reports a pending operation and a link arrived, the link is handled
        // only after the user confirms. Choosing to stay or dismissing the dialog closes this
        // screen without loading anything.
        if (LocalActivity.hasPendingOperation && intent?.data != null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.local_edo_title).setMessage(R.string.local_edo_message)
                .setPositiveButton(R.string.local_edo_open) { _, _ -> handleIntent(intent); updateSignEnabled() }
                .setNegativeButton(R.string.stay_here) { _, _ -> finish() }
                .setOnCancelListener { finish() }.show()
        } else handleIntent(intent)
        updateSignEnabled()
    }

    /**
     * Calls handleIntent on the current intent first. That cancels any load or signing job and
     * starts the request again, and only after that is the stored key cleared.
     */
    private fun forgetKey() {
        handleIntent(intent)
        keyPrefs.clearKeyUri(this)
        keyUri = null
        binding.passwordInput.text?.clear()
        binding.certificateInfo.setText(R.string.certificate_info)
        binding.forgetKeyButton.isVisible = false
        updateSignEnabled()
    }

    /**
     * A saved URI whose read access was lost is removed and the user is asked to pick the key
     * again. A missing one leaves the default certificate text in place.
     */
    private fun restoreKeyUri() {
        val uri = keyPrefs.loadKeyUri() ?: return
        if (keyPrefs.isUriReadable(this, uri)) {
            keyUri = uri
            binding.certificateInfo.text = getString(R.string.certificate_file, uri.lastPathSegment ?: uri.toString())
            binding.forgetKeyButton.isVisible = true
        } else {
            keyPrefs.clearKeyUri(this)
            keyUri = null
            binding.certificateInfo.text = getString(R.string.certificate_info_reselect)
            binding.forgetKeyButton.isVisible = false
        }
    }

    /**
     * Pads the root so content stays above whichever is taller, the keyboard or the system bars.
     * It then uses the keyboard height to decide where the footer goes.
     */
    private fun setupKeyboardInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.signRoot) { view, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Example: keyboard bottom 900 px and navigation bar 48 px give a padding of 900. With
            // the keyboard closed it falls back to 48.
            val bottom = maxOf(ime.bottom, system.bottom)
            view.updatePadding(bottom = bottom)
            placeActionFooter(ime.bottom > 0)
            if (ime.bottom > 0 && binding.passwordInput.hasFocus()) scrollPasswordIntoView()
            // Returns the insets unconsumed, so child views still receive them.
            insets
        }
    }

    // Moves the action footer into the scrolling content when the keyboard is open or the font is large.
    private fun placeActionFooter(keyboardVisible: Boolean) {
        // Example: fontScale 1.5 with no keyboard still counts as large, and the footer scrolls
        // with the content. At 1.3 with the keyboard closed, the footer stays pinned to the root.
        val large = keyboardVisible || resources.configuration.fontScale >= 1.5f
        val target = if (large) binding.signContent else binding.signRoot
        // The footer is detached and re-added only when its parent actually changes, so repeated
        // insets callbacks cause no relayout churn.
        if (binding.signFooter.parent !== target) {
            (binding.signFooter.parent as? ViewGroup)?.removeView(binding.signFooter)
            target.addView(binding.signFooter, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // A pinned footer gets an 8 dp shadow, for example 22 px at density 2.75. Inside the
        // scrolling content it gets none.
        binding.signFooter.elevation = if (large) 0f else 8f * resources.displayMetrics.density
    }
    /**
     * The 250 ms delay gives the keyboard resize time to finish. The requested rectangle reaches
     * 24 px below the field so a little space shows under it.
     */
    private fun scrollPasswordIntoView() {
        binding.signScroll.postDelayed({
            binding.passwordInput.requestRectangleOnScreen(Rect(0, 0, binding.passwordInput.width, binding.passwordInput.height + 24), true)
        }, 250)
    }

    /**
     * A new link always starts fresh. Clearing recovering stops the new request from being treated
     * as a recovered submission.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recovering = false
        handleIntent(intent)
        updateSignEnabled()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Clears the password before the state is saved, so nothing typed remains after the
        // activity is stopped.
        binding.passwordInput.text?.clear()
        // Stores "submit_started" if this run submitted, or if it was itself still recovering.
        // That way a second recreation still checks the status.
        outState.putBoolean("submit_started", submitted || recovering)
        super.onSaveInstanceState(outState)
    }

    /**
     * Resets every piece of per-request state and UI, then parses the link. The new operationId is
     * set first, so a cancelled coroutine that is still finishing sees a different generation and
     * leaves the UI alone. A null intent only resets the screen, which handleBack relies on.
     */
    private fun handleIntent(intent: Intent?) {
        operationId = UUID.randomUUID().toString()
        requestJob?.cancel(); signJob?.cancel(); returnJob?.cancel(); api.cancelActiveRequests()
        // Zeroes any password still referenced by a running signing job before the reference is
        // dropped.
        activePassword?.fill('\u0000'); activePassword = null; requestJob = null
        previewFile?.delete(); previewFile = null
        requestId = null
        accessToken = null
        returnUrl = null
        submitted = false; phase = OperationState.Phase.IDLE; recoverableError = false; emptyRequestState = false
        binding.documentCard.isVisible = true; binding.keyCard.isVisible = true; binding.statusPanel.isVisible = true
        binding.viewDocumentButton.isVisible = mode == Mode.SIGN_DOCUMENT
        binding.signButton.setText(if (mode == Mode.AUTH_LOGIN) R.string.login_with_ecp else R.string.sign)
        binding.returnButton.isVisible = false
        showResult("")
        detailsExpanded = false
        binding.detailsText.animate().cancel(); binding.detailsText.alpha = 1f; binding.detailsText.isVisible = false
        ViewCompat.setStateDescription(binding.detailsButton, getString(R.string.details_collapsed))
        binding.detailsButton.setText(R.string.details)
        binding.detailsButton.isVisible = true
        binding.requestSource.text = getString(R.string.request_source, getServiceOrigin().authority)
        binding.documentMeta.text = ""
        binding.viewDocumentButton.isEnabled = false
        documentLoading = false; signingInProgress = false
        binding.passwordInput.text?.clear()
        documentBytes = null; documentSha256 = null; signingRequest = null; authChallenge = null
        val uri = intent?.data
        // No link data shows the waiting screen. A link that fails validation, or whose validation
        // throws, shows the invalid-link screen.
        if (uri == null) { showNoRequestScreen(invalidLink = false); updateSignEnabled(); return }
        if (!runCatching { isAllowedRequestUri(uri) }.getOrDefault(false)) { showNoRequestScreen(invalidLink = true); updateSignEnabled(); return }
        val path = uri.path.orEmpty()
        // Taken from the query first, then from the fragment. extractAccessToken below shows both
        // forms.
        val accessToken = extractAccessToken(uri)
        when {
            // The id must be 8 to 128 letters, digits, underscores or hyphens. For example,
            // /mobile-auth/abcd_123 matches, while /mobile-auth/abc or a trailing slash does not
            // and falls through to the invalid-link branch.
            path.matches(Regex("^/mobile-auth/[A-Za-z0-9_-]{8,128}$")) -> {
                mode = Mode.AUTH_LOGIN
                val id = path.substringAfter("/mobile-auth/").substringBefore('/').ifBlank { null }
                // A link with a valid path but no token shows a specific error and loads nothing.
                // requestId stays null, so the main button opens the home page.
                if (id.isNullOrBlank() || accessToken.isNullOrBlank()) {
                    binding.statusText.text = getString(R.string.error_bad_link_auth)
                    updateSignEnabled()
                    return
                }
                requestId = id
                this.accessToken = accessToken
                documentBytes = null
                documentSha256 = null
                applyAuthUi()
                loadAuthRequest(id, accessToken)
            }

            path.matches(Regex("^/mobile-sign/[A-Za-z0-9_-]{8,128}$")) -> {
                mode = Mode.SIGN_DOCUMENT
                val id = path.substringAfter("/mobile-sign/").substringBefore('/').ifBlank { null }
                if (id.isNullOrBlank() || accessToken.isNullOrBlank()) {
                    binding.statusText.text = getString(R.string.error_bad_link_sign)
                    updateSignEnabled()
                    return
                }
                requestId = id
                this.accessToken = accessToken
                documentBytes = null
                documentSha256 = null
                applySignUi()
                loadSignRequest(id, accessToken)
            }

            else -> {
                showNoRequestScreen(invalidLink = true)
                updateSignEnabled()
            }
        }
    }

    /**
     * Switches the screen to the empty or invalid layout and hides the key card. The status panel
     * shows only for an invalid link.
     */
    private fun showNoRequestScreen(invalidLink: Boolean) {
        emptyRequestState = true
        binding.screenTitle.setText(if (invalidLink) R.string.invalid_request_title else R.string.empty_request_title)
        binding.requestSource.text = getString(R.string.request_source_waiting)
        binding.documentTitle.setText(if (invalidLink) R.string.invalid_request_title else R.string.empty_request_title)
        binding.documentMeta.setText(if (invalidLink) R.string.invalid_request_description else R.string.empty_request_description)
        binding.viewDocumentButton.isVisible = false
        binding.keyCard.isVisible = false
        binding.detailsButton.isVisible = false
        binding.statusPanel.isVisible = invalidLink
        binding.signHintText.text = ""
        binding.signButton.setText(R.string.open_tegin)
        binding.statusText.setText(if (invalidLink) R.string.error_no_request else R.string.waiting_request)
    }

    private fun getServiceOrigin(): Uri =
        Uri.parse("https://service.example").buildUpon().path("").clearQuery().fragment(null).build()

    private fun openTeginHome() = startActivity(Intent(Intent.ACTION_VIEW, getServiceOrigin()))

    private fun applyAuthUi() {
        binding.screenTitle.setText(R.string.auth_screen_title)
        binding.documentTitle.text = getString(R.string.auth_title)
        binding.documentMeta.text = getString(R.string.auth_request_summary)
        binding.viewDocumentButton.isVisible = false; binding.signButton.setText(R.string.login_with_ecp)
    }

    private fun applySignUi() {
        binding.screenTitle.setText(R.string.sign_screen_title)
        binding.documentTitle.setText(R.string.document_title)
        binding.viewDocumentButton.isVisible = true; binding.signButton.setText(R.string.sign)
    }

    /**
     * Sets phase LOADING and snapshots operationId. Each later write to shared state is skipped if
     * handleIntent has since replaced that id.
     */
    private fun loadAuthRequest(id: String, token: String) {
        documentLoading = true; phase = OperationState.Phase.LOADING; binding.statusText.text = getString(R.string.waiting_request); updateSignEnabled()
        val currentOperationId = operationId
        requestJob = lifecycleScope.launch {
            try {
                // After recreation following a submission, submitted is set so signing stays
                // blocked. Only the stored status is fetched and shown.
                if (recovering) {
                    recovering = false; submitted = true
                    val status = withContext(Dispatchers.IO) { fetchAuthStatus(id, token) }
                    if (currentOperationId == operationId) renderRecoveredStatus(status)
                    return@launch
                }
                val request = withContext(Dispatchers.IO) { fetchAuthRequest(id, token) }
                if (currentOperationId != operationId) return@launch
                // EXPIRED is matched ignoring case. The accepted statuses PENDING and OPENED must
                // match exactly, so any other value, such as "pending", is reported as already
                // finished.
                if (request.status.equals("EXPIRED", ignoreCase = true)) throw ApiException(getString(R.string.request_expired_reopen))
                if (request.status !in setOf("PENDING", "OPENED")) throw ApiException("Операция уже завершена")
                phase = OperationState.Phase.READY
                authChallenge = request.challenge
                // The challenge text becomes the bytes to sign. The "auth" value only fills
                // documentSha256 so later null checks pass; it is not a hash.
                documentBytes = request.challenge.toByteArray()
                documentSha256 = "auth"
                binding.statusText.setText(R.string.auth_status_loaded)
                binding.detailsText.text = getString(R.string.auth_details, id, request.expiresAt, localizeAccountType(request.accountType))
                showResult("")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (currentOperationId == operationId) {
                    phase = OperationState.Phase.FAILED; binding.statusText.text = ErrorMessages.russian(e)
                    binding.returnButton.isVisible = true; showResult("")
                }
            } finally {
                // Only the current generation may clear documentLoading. A stale job must not end
                // a newer operation's wait in performSign.
                if (currentOperationId == operationId) { documentLoading = false; updateSignEnabled() }
            }
        }
    }

    /**
     * Follows the same generation and recovery rules as loadAuthRequest. It also downloads the
     * document, and documentLoading stays true across the download.
     */
    private fun loadSignRequest(id: String, token: String) {
        documentLoading = true; phase = OperationState.Phase.LOADING; binding.statusText.text = getString(R.string.waiting_request)
        binding.viewDocumentButton.isEnabled = false
        updateSignEnabled()
        val currentOperationId = operationId
        requestJob = lifecycleScope.launch {
            try {
                if (recovering) {
                    recovering = false; submitted = true
                    val status = withContext(Dispatchers.IO) { fetchSignStatus(id, token) }
                    if (currentOperationId == operationId) renderRecoveredStatus(status)
                    return@launch
                }
                val request = withContext(Dispatchers.IO) { fetchSigningRequest(id, token) }
                if (currentOperationId != operationId) return@launch
                if (request.status.equals("EXPIRED", ignoreCase = true)) throw ApiException(getString(R.string.request_expired_reopen))
                if (request.status !in setOf("PENDING", "OPENED")) throw ApiException("Операция уже завершена")
                signingRequest = request
                binding.documentTitle.text = request.document.title
                binding.detailsText.text = getString(R.string.sign_details,
                    if (request.organization.bin.isNullOrBlank()) request.organization.name else getString(R.string.sign_org_bin, request.organization.name, request.organization.bin),
                    if (request.user.iinMasked.isNullOrBlank()) request.user.fullName else getString(R.string.sign_user_iin, request.user.fullName, request.user.iinMasked),
                    id, request.expiresAt,
                )
                // The type label is the file name's last extension, upper-cased, with PDF used
                // when there is no dot. For example, act.docx shows DOCX and "act" shows PDF.
                binding.documentMeta.text = getString(R.string.document_type_size,
                    request.document.fileName.substringAfterLast('.', "PDF").uppercase(), formatFileSize(request.document.fileSize.toLong()))
                binding.statusText.text = getString(R.string.sign_status_loaded, localizeRequestStatus(request.status))
                // Between the request fetch and this download, the status text already reads as
                // loaded. Signing stays disabled because phase is still LOADING.
                val (bytes, hash) = withContext(Dispatchers.IO) { downloadSignDocument(request, token) }
                if (currentOperationId != operationId) return@launch
                // The computed hash must equal the fileSha256 in the request, ignoring case.
                // Otherwise the document is rejected with an error and never becomes signable.
                if (hash.lowercase() != request.document.fileSha256.lowercase()) throw ApiException(getString(R.string.error_hash_mismatch))
                phase = OperationState.Phase.READY
                documentBytes = bytes; documentSha256 = hash
                binding.viewDocumentButton.isEnabled = true
                binding.documentMeta.text = getString(R.string.document_ready_meta, formatFileSize(bytes.size.toLong()))
                showResult("")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (currentOperationId == operationId) {
                    phase = OperationState.Phase.FAILED; binding.statusText.text = ErrorMessages.russian(e)
                    binding.returnButton.isVisible = true; showResult("")
                }
            } finally {
                if (currentOperationId == operationId) { documentLoading = false; updateSignEnabled() }
            }
        }
    }

    /**
     * Writes the bytes to a new cache file on each call and shares it read-only through the app's
     * FileProvider. The previous preview file is deleted only after the new one is written.
     */
    private fun openDocumentPreview() {
        val bytes = documentBytes ?: return
        val name = ensurePdfFileName(signingRequest?.document?.fileName ?: "document.pdf")
        val directory = File(cacheDir, "previews").apply { mkdirs() }
        // The random UUID makes each file name unique, and the "preview-" prefix lets onResume
        // find old copies.
        val file = File(directory, "preview-${UUID.randomUUID()}-$name").apply { writeBytes(bytes) }
        previewFile?.delete()
        previewFile = file
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.view_document)))
        } catch (_: Exception) {
            // Reached when no installed app can open the chooser intent.
            Toast.makeText(this, R.string.error_no_pdf_viewer, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Deletes preview files older than 30 minutes, that is 1,800,000 ms. Only names starting
        // with "preview-" are touched.
        File(cacheDir, "previews").listFiles()
            ?.filter { it.name.startsWith("preview-") && System.currentTimeMillis() - it.lastModified() > 30 * 60_000L }
            ?.forEach { it.delete() }
    }

    /**
     * Drops any path before the last slash or backslash, strips one extension and appends .pdf.
     * For example, a/b/report.v2.docx becomes report.v2.pdf, and ".pdf" becomes document.pdf.
     */
    private fun ensurePdfFileName(name: String): String {
        val raw = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "document" }
        val base = raw.replace(Regex("\\.[^.]+$"), "").ifBlank { "document" }
        return "$base.pdf"
    }

    /**
     * Runs only in READY, with no signing in progress and nothing submitted. The order of steps is
     * read password, sign, check the request is unchanged, mark as submitting, submit, then report
     * or recover.
     */
    private fun performSign() {
        if (signingInProgress || submitted || phase != OperationState.Phase.READY) return
        val uri = keyUri
        val id = requestId
        val token = accessToken
        if (uri == null || id == null || token == null) {
            Toast.makeText(this, R.string.error_missing_data, Toast.LENGTH_SHORT).show()
            updateSignEnabled(); return
        }
        val editable = binding.passwordInput.text
        // Copies the text into a CharArray with getChars, so the password never becomes a String.
        // The field is cleared on the next line.
        val password = CharArray(editable?.length ?: 0).also { editable?.getChars(0, editable.length, it, 0) }
        binding.passwordInput.text?.clear()
        // An empty password returns before any state changes, so the phase stays READY.
        if (password.isEmpty()) { Toast.makeText(this, R.string.error_password_required, Toast.LENGTH_SHORT).show(); return }
        activePassword = password
        phase = OperationState.Phase.SIGNING; signingInProgress = true; recoverableError = false; updateSignEnabled(); showResult("")
        val currentOperationId = operationId
        val currentMode = mode
        signJob = lifecycleScope.launch {
            try {
                var bytes = documentBytes
                var hash = documentSha256
                // If a tap arrives while the document is still downloading, the job waits for it.
                // If nothing is loading and no document exists, it fails at once.
                if (bytes == null || (mode == Mode.SIGN_DOCUMENT && hash == null)) {
                    if (!documentLoading) throw ApiException(getString(R.string.error_document_not_ready))
                    binding.statusText.setText(R.string.status_loading)
                    // Waits for the document download that is still running.
                    val loaded = withTimeoutOrNull(45_000) {
                        while (documentLoading) delay(100L)
                        documentBytes != null
                    }
                    if (loaded != true) throw ApiException(getString(R.string.error_document_not_ready))
                    bytes = documentBytes; hash = documentSha256
                }
                val activeBytes = bytes ?: throw ApiException(getString(R.string.error_document_not_ready))
                // The provider gets the mode captured at tap time. Its progress callback refreshes
                // the buttons on the main thread, and only for the same operation.
                val crypto = KalkanCryptoProvider(applicationContext, currentMode == Mode.AUTH_LOGIN, { pickCertificateOnMain(currentOperationId.orEmpty(), it) }) { _ ->
                    withContext(Dispatchers.Main) {
                        if (operationId == currentOperationId) updateSignEnabled()
                    }
                }
                val result = withContext(Dispatchers.IO) {
                    signDocument(crypto, uri, password, activeBytes)
                }
                binding.passwordInput.text?.clear()
                // A mock signature is rejected here, before anything is submitted, so it is
                // handled as a recoverable local error.
                if (result.isMock || result.cmsBase64 == MockCryptoProvider.MOCK_SIGNATURE_MARKER) { showResult(getString(R.string.mock_only_debug)); throw ApiException(getString(R.string.error_mock_not_allowed)) }
                // The certificate fields go into a map for submission. The subject DN is sent
                // under both "subject" and "subjectDn".
                val certificate = mapOf("subject" to result.certificateInfo.subjectDn, "subjectDn" to result.certificateInfo.subjectDn, "iin" to result.certificateInfo.iin, "bin" to result.certificateInfo.bin, "serialNumber" to result.certificateInfo.serialNumber, "validFrom" to result.certificateInfo.validFrom, "validTo" to result.certificateInfo.validTo, "ownerType" to result.certificateInfo.ownerType, "publicCertificate" to result.certificateInfo.publicCertificatePem)
                // Refuses to submit if the activity is closing, or if the operation, request id or
                // token changed while signing ran off the main thread.
                if (isFinishing || isDestroyed || currentOperationId != operationId || id != requestId || token != accessToken) throw ApiException("Запрос изменился во время подписи")
                // Submission continues only if operation.beginSubmit accepts this generation. A
                // refusal is thrown as a CancellationException, which the first catch below
                // handles.
                if (!operation.beginSubmit(currentOperationId)) throw CancellationException("Операция изменена или уже отправлена")
                updateSignEnabled()
                if (currentMode == Mode.AUTH_LOGIN) {
                    val response = withContext(Dispatchers.IO) { submitAuth(id, token, result, certificate) }
                    if (currentOperationId == operationId) {
                        // The return destination comes only from the server response and is
                        // validated again by openReturnUrl.
                        phase = OperationState.Phase.COMPLETE; returnUrl = response.returnUrl
                        showResult(getString(R.string.auth_success_result)); binding.returnButton.isVisible = true
                        binding.statusText.setText(R.string.auth_success_status)
                        scheduleReturnToCaller()
                    }
                } else {
                    val activeHash = hash ?: throw ApiException(getString(R.string.error_document_not_ready))
                    val response = withContext(Dispatchers.IO) { submitSignature(id, token, result, certificate, activeHash) }
                    if (currentOperationId == operationId) {
                        phase = OperationState.Phase.COMPLETE; returnUrl = response.returnUrl
                        showResult(buildString {
                            append(getString(R.string.sign_success_result))
                            localizeCryptoStatus(response.cryptoStatus)?.let { append(" · ").append(it) }
                        })
                        binding.returnButton.isVisible = true; binding.statusText.text = getString(R.string.sign_success_status)
                        scheduleReturnToCaller()
                    }
                }
            } catch (e: CancellationException) {
                // A cancel before submission puts the current operation back in READY so the user
                // can retry. The exception is still rethrown to end the coroutine.
                if (currentOperationId == operationId && !submitted) { phase = OperationState.Phase.READY; binding.statusText.setText(R.string.status_ready_to_sign) }
                throw e
            } catch (e: Exception) {
                if (currentOperationId == operationId) {
                    // A failure after submission cannot be retried blindly, because the server may
                    // already hold the signature.
                    if (submitted) {
                        // The signature may already have reached the server, so ask for its current status.
                        phase = OperationState.Phase.UNKNOWN
                        val status = runCatching {
                            withContext(Dispatchers.IO) {
                                if (currentMode == Mode.AUTH_LOGIN) fetchAuthStatus(id, token) else fetchSignStatus(id, token)
                            }
                        }.getOrNull()
                        if (currentOperationId == operationId) renderRecoveredStatus(status)
                    }
                    else { phase = OperationState.Phase.READY; val message = ErrorMessages.russian(e); recoverableError = true; binding.statusText.setText(R.string.status_retry_after_error); showResult(message) }
                }
            } finally {
                // The password array is wiped on every path, even when the operation has changed.
                // The UI fields are reset only for the current generation.
                KalkanCryptoProvider.clearPassword(password)
                if (currentOperationId == operationId) {
                    activePassword = null; binding.passwordInput.text?.clear(); signingInProgress = false; updateSignEnabled()
                }
            }
        }
    }
    /**
     * Waits 700 ms so the success message is visible. It then leaves unless a newer operation or
     * finish() has started in the meantime.
     */
    private fun scheduleReturnToCaller() {
        val operation = operationId
        returnJob = lifecycleScope.launch {
            delay(700L)
            if (!isFinishing && operation == operationId) {
                val destination = returnUrl
                // When this activity is the task root, a valid returnUrl is opened. Otherwise it
                // simply finishes and the previous screen shows.
                if (isTaskRoot && !destination.isNullOrBlank()) openReturnUrl() else finish()
            }
        }
    }
    /**
     * A returnUrl that fails allowedReturn is dropped and the activity just finishes.
     */
    private fun openReturnUrl() {
        val destination = returnUrl ?: return
        if (!allowedReturn(Uri.parse(destination))) { finish(); return }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination)))
        finish()
    }

    /**
     * Derives all button, progress, icon and colour state from the current fields. It is safe to
     * call after any change and is called after almost every one.
     */
    private fun updateSignEnabled() {
        if (emptyRequestState) {
            binding.signButton.isEnabled = true; binding.signButton.alpha = 1f; binding.signHintText.text = ""
            binding.operationProgress.isVisible = false; binding.statusIcon.isVisible = false; return
        }
        val hasRequest = requestId != null && accessToken != null; val hasKey = keyUri != null
        val hasPassword = binding.passwordInput.text.isNullOrBlank().not()
        val hasDocument = documentBytes != null && (mode != Mode.SIGN_DOCUMENT || documentSha256 != null)
        // Every condition must hold. For example, a loaded request with a key and password but
        // phase LOADING keeps the button disabled until the download finishes.
        val enabled = hasRequest && hasKey && hasPassword && !signingInProgress && !submitted && phase == OperationState.Phase.READY && hasDocument
        binding.signButton.isEnabled = enabled; binding.signButton.alpha = 1f
        binding.chooseKeyButton.setText(if (hasKey) R.string.choose_other_key else R.string.choose_ecp)
        binding.chooseKeyButton.isEnabled = !signingInProgress && !submitted; binding.forgetKeyButton.isEnabled = !signingInProgress && !submitted
        // The password hint appears only when the password is the one thing missing.
        binding.passwordLayout.helperText = if (hasRequest && hasKey && phase == OperationState.Phase.READY && !hasPassword && !signingInProgress) getString(R.string.error_password_required) else null
        // The progress bar and the status icon cover different phases. READY shows neither unless
        // recoverableError is set.
        binding.operationProgress.isVisible = phase in setOf(OperationState.Phase.LOADING, OperationState.Phase.SIGNING, OperationState.Phase.SUBMITTING)
        binding.statusIcon.isVisible = phase in setOf(OperationState.Phase.COMPLETE, OperationState.Phase.FAILED, OperationState.Phase.UNKNOWN) || recoverableError
        binding.statusIcon.setImageResource(if (phase == OperationState.Phase.COMPLETE) R.drawable.ic_status_success else R.drawable.ic_status_error)
        binding.statusText.setTextColor(getColor(if (phase == OperationState.Phase.COMPLETE) R.color.status_success_text else if (phase == OperationState.Phase.FAILED || phase == OperationState.Phase.UNKNOWN || recoverableError) R.color.status_error_text else R.color.status_text))
        // These phases overwrite the status text on each call, so text set elsewhere during them
        // does not last.
        if (phase == OperationState.Phase.SIGNING) binding.statusText.setText(R.string.status_signing)
        if (phase == OperationState.Phase.SUBMITTING) binding.statusText.setText(R.string.status_sending)
        if (phase == OperationState.Phase.UNKNOWN) binding.statusText.setText(R.string.status_uncertain)
        binding.signHintText.setTextColor(getColor(R.color.text_secondary)); binding.signHintText.setText(R.string.local_key_privacy)
    }

    /**
     * Only the exact values SIGNED and AUTHENTICATED count as done. For example, PENDING or a
     * failed status query (null) both show the uncertain state, and null adds the submit-unknown
     * message.
     */
    private fun renderRecoveredStatus(raw: String?) {
        val complete = raw in listOf("SIGNED", "AUTHENTICATED")
        phase = if (complete) OperationState.Phase.COMPLETE else OperationState.Phase.UNKNOWN
        binding.statusText.setText(if (complete) R.string.sign_success_status else R.string.status_uncertain)
        binding.returnButton.isVisible = true
        showResult(raw?.let {
            getString(R.string.operation_status_recovery, localizeRequestStatus(it))
        } ?: getString(R.string.operation_submit_unknown))
    }

    private fun showResult(message: CharSequence) { binding.resultText.text = message; binding.resultText.isVisible = message.isNotEmpty() }
    /**
     * Sizes below 1024 are shown in bytes. Otherwise one decimal is shown in the default locale:
     * 1536 gives 1.5 КБ and 2,097,152 gives 2.0 МБ.
     */
    private fun formatFileSize(bytes: Long) = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1_048_576 -> String.format("%.1f КБ", bytes / 1024.0)
        else -> String.format("%.1f МБ", bytes / 1_048_576.0)
    }
    /**
     * While a submission is in flight or uncertain, leaving needs confirmation. Otherwise
     * handleIntent(null) cancels jobs and wipes state before finish.
     */
    private fun handleBack() {
        if (phase == OperationState.Phase.SUBMITTING || phase == OperationState.Phase.UNKNOWN) {
            AlertDialog.Builder(this).setTitle(R.string.back_while_submitting_title).setMessage(R.string.back_while_submitting_message)
                .setNegativeButton(R.string.stay_here, null)
                .setPositiveButton(R.string.return_to_tegin) { _, _ -> finish() }.show()
        } else { handleIntent(null); finish() }
    }

    /**
     * Matching ignores case. Unknown values are shown as they are, and null is shown as a dash.
     */
    private fun localizeAccountType(value: String?) = when (value?.uppercase()) {
        "INDIVIDUAL", "PERSONAL" -> getString(R.string.user)
        "LEGAL", "ORGANIZATION", "COMPANY" -> getString(R.string.organization)
        else -> value ?: "—"
    }

    /**
     * When system animations are off, visibility changes at once. Otherwise it fades over 180 ms,
     * and after hiding, alpha is reset to 1 for the next show.
     */
    private fun View.animateVisibility(visible: Boolean) {
        val animationsEnabled = ValueAnimator.areAnimatorsEnabled()
        if (!animationsEnabled) {
            animate().cancel(); alpha = 1f; isVisible = visible
            return
        }
        animate().cancel()
        if (visible) { alpha = 0f; isVisible = true; animate().alpha(1f).setDuration(180).start() }
        else animate().alpha(0f).setDuration(180).withEndAction { isVisible = false; alpha = 1f }.start()
    }

    /**
     * Matching ignores case, unknown values pass through unchanged, and null becomes an empty
     * string.
     */
    private fun localizeRequestStatus(value: String?) = value?.let { raw ->
        when (raw.uppercase()) {
            "CREATED", "WAITING", "PENDING", "OPENED" -> getString(R.string.status_pending)
            "COMPLETED", "DONE", "SUCCESS", "SIGNED", "AUTHENTICATED" -> getString(R.string.status_completed)
            "CANCELED", "CANCELLED" -> getString(R.string.status_cancelled)
            "EXPIRED" -> getString(R.string.status_expired)
            "FAILED", "ERROR" -> getString(R.string.status_failed)
            else -> raw
        }
    }.orEmpty()

    /**
     * Returns null for null or empty input, so the success message then gets no crypto suffix.
     */
    private fun localizeCryptoStatus(value: String?) = value?.let { raw ->
        when (raw.uppercase()) {
            "PENDING", "UNKNOWN" -> getString(R.string.crypto_pending)
            "VALID" -> getString(R.string.crypto_valid)
            "INVALID" -> getString(R.string.crypto_invalid)
            else -> raw.takeIf { it.isNotEmpty() }
        }
    }
    /**
     * Tries the query first, then the fragment, read as a query string through a placeholder URL.
     * For example, "#accessToken=abc&x=1" yields "abc". Blank values and fragments containing
     * "Intent;" give null.
     */
    private fun extractAccessToken(uri: Uri): String? {
        return uri.getQueryParameter("accessToken")?.takeIf { it.isNotBlank() } ?: uri.fragment?.takeUnless { it.contains("Intent;") }?.let { Uri.parse("http://local/?$it").getQueryParameter("accessToken")?.takeIf(String::isNotBlank) }
    }
    /**
     * Accepts only https to the app link host on the default port or 443 with no user info. For
     * example, the same host on port 8443 is rejected.
     */
    private fun allowedReturn(uri: Uri) = uri.scheme == "https" && uri.host == getString(R.string.app_link_host) && uri.port in listOf(-1, 443) && uri.userInfo == null
    private fun isAllowedRequestUri(uri: Uri): Boolean {
        val host = getString(R.string.app_link_host)
        val universal = uri.scheme == "https" && uri.host == host && uri.port in listOf(-1, 443) && uri.userInfo == null && uri.fragment?.contains("Intent;") != true
        val custom = uri.scheme == "renlelia" && uri.host == "sign" && uri.userInfo == null && uri.port == -1
        // A returnUrl parameter, if present, must pass allowedReturn. An absent one is accepted.
        val returnOk = uri.getQueryParameter("returnUrl")?.let { value -> runCatching { allowedReturn(Uri.parse(value)) }.getOrDefault(false) } ?: true
        if (!uri.isHierarchical || !(universal || custom) || !returnOk) return false
        val path = uri.path.orEmpty()
        val requestIdRegex = Regex("^/mobile-(sign|auth)/[A-Za-z0-9_-]{8,128}$")
        if (!requestIdRegex.matches(path)) return false
        // Any query parameter other than accessToken and returnUrl makes the whole link invalid.
        return uri.queryParameterNames.all { it in setOf("accessToken", "returnUrl") }
    }

    /**
     * Clearing operationId first voids every captured generation, so coroutines finishing during
     * teardown skip UI updates. The preview is deleted only when the activity is really finishing.
     */
    override fun onDestroy() {
        operationId = null
        requestJob?.cancel(); signJob?.cancel(); returnJob?.cancel()
        api.cancelActiveRequests(); activePassword?.fill('\u0000'); binding.passwordInput.text?.clear()
        if (isFinishing) previewFile?.delete()
        super.onDestroy()
    }
}
