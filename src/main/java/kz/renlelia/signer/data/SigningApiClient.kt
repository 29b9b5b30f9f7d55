/*
 * Wraps the signing service's HTTP API for document signing and login requests. Each public method
 * builds a path, call() sends it with the bearer token and blocks on OkHttp, and parse() maps the
 * JSON reply through Gson into the requested type. Both kinds of request share one path shape
 * under different roots, which root() picks. One OkHttpClient serves every call, which is how
 * cancelActiveRequests() reaches them all.
 */
package kz.renlelia.signer.data

import com.google.gson.Gson
import java.security.MessageDigest
import kz.renlelia.signer.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client of the signing service; callers run it off the main thread. The JVM property
 * `renlelia.api.base`, when set, replaces the built-in base URL.
 */
class SigningApiClient {

    private val http = OkHttpClient()
    private val gson = Gson()

    private class StatusBody(val status: String?)

    fun fetchRequest(id: String, token: String): SigningRequestDto = get("/api/mobile-sign/$id", token)

    fun fetchMobileAuth(id: String, token: String): MobileAuthRequestDto = get("/api/mobile-auth/$id", token)

    /** Returns the bytes and their lowercase hex SHA-256. */
    fun downloadDocument(path: String, token: String): Pair<ByteArray, String> {
        val bytes = call(Request.Builder().url(url(path)), token)
        // Each byte becomes two hex digits, negatives included (-1 gives "ff"), so the digest is
        // always 64 characters.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return bytes to hash
    }

    /**
     * A reply without a status field gives an empty string rather than null.
     */
    fun fetchStatus(id: String, token: String, auth: Boolean): String =
        get<StatusBody>("${root(auth)}/$id/status", token).status.orEmpty()

    fun submitSignature(
        id: String,
        token: String,
        cms: String,
        certificate: Map<String, String?>,
        expectedSha256: String,
    ): SubmitSignatureResponse = post(
        "${root(false)}/$id/signature", token,
        mapOf("cms" to cms, "certificate" to certificate, "expectedSha256" to expectedSha256),
    )

    fun submitMobileAuth(id: String, token: String, cms: String, certificate: Map<String, String?>): SubmitSignatureResponse =
        post("${root(true)}/$id/signature", token, mapOf("cms" to cms, "certificate" to certificate))

    /** Cancels every call in flight; a blocked caller gets an IOException. */
    fun cancelActiveRequests() = http.dispatcher.cancelAll()

    private fun root(auth: Boolean) = if (auth) "/api/mobile-auth" else "/api/mobile-sign"

    /**
     * The paths start with "/", so resolving replaces the base URL's own path and keeps only its
     * scheme, host and port. resolve() returns null when the result isn't a valid http(s) URL.
     */
    private fun url(path: String) =
        (System.getProperty("renlelia.api.base") ?: BuildConfig.API_BASE_URL).toHttpUrl().resolve(path)
            ?: throw ApiException("Bad URL: $path")

    private inline fun <reified T> get(path: String, token: String): T =
        parse(call(Request.Builder().url(url(path)), token))

    private inline fun <reified T> post(path: String, token: String, body: Any): T =
        parse(call(Request.Builder().url(url(path)).post(gson.toJson(body).toRequestBody(JSON)), token))

    /**
     * An empty 2xx body parses to null in Gson, so it throws ApiException instead of returning
     * null.
     */
    private inline fun <reified T> parse(bytes: ByteArray): T =
        gson.fromJson(String(bytes, Charsets.UTF_8), T::class.java) ?: throw ApiException("Empty response")

    /** Runs the call with the bearer token; a non-2xx answer throws ApiException with the body's error. */
    private fun call(builder: Request.Builder, token: String): ByteArray =
        http.newCall(builder.header("Authorization", "Bearer $token").build()).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // The body is read before the status check so a failure's error text can come from it;
            // a missing body counts as empty.
            if (!response.isSuccessful) {
                // A body that isn't JSON, or whose error is blank, falls back to the status code,
                // for example "HTTP 404".
                val error = runCatching { gson.fromJson(String(bytes, Charsets.UTF_8), ApiErrorBody::class.java)?.error }
                    .getOrNull()?.takeIf { it.isNotBlank() }
                throw ApiException(error ?: "HTTP ${response.code}")
            }
            bytes
        }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
