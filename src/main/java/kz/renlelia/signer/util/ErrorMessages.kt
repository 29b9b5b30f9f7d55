/*
 * Turns any Throwable into a user-facing Russian message. russian walks the cause chain from the
 * outermost exception inward and tries two things on each link: a type-based mapping, then
 * substring matching on its message. The first hit wins. If no link matches, it keeps the
 * top-level message when it already contains Cyrillic, and otherwise falls back on the top-level
 * type, the raw message or the class name. httpStatusMessage is also public for callers that
 * already hold a status code.
 */
package kz.renlelia.signer.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.net.ssl.SSLException

/**
 * Единый источник пользовательских ошибок на русском языке.
 */
object ErrorMessages {

    fun russian(throwable: Throwable?): String {
        if (throwable == null) return "Неизвестная ошибка"
        // generateSequence stops at the first null cause, so the list runs from the given
        // exception down to the root cause.
        val chain = generateSequence(throwable) { it.cause }.toList()
        for (t in chain) {
            // The type check comes before the text check for each link, so an outer exception of a
            // known type wins over any inner message.
            localizeKnown(t)?.let { return it }
            val msg = t.message?.trim()?.takeIf { it.isNotEmpty() }
            if (msg != null) {
                localizeByText(msg)?.let { return it }
            }
        }
        // Only the top-level message is considered here, not the messages of its causes.
        val raw = throwable.message?.trim().orEmpty()
        if (raw.isNotEmpty() && looksRussian(raw)) return raw
        // Any IOException that no earlier step recognised, for example a plain file read error,
        // ends up with the generic network-or-file text.
        return when (throwable) {
            is UnknownHostException -> "Нет связи с сервером. Проверьте интернет."
            is SocketTimeoutException -> "Превышено время ожидания ответа сервера."
            is ConnectException -> "Не удалось подключиться к серверу."
            is SSLException -> "Ошибка защищённого соединения с сервером."
            is IOException -> "Ошибка сети или чтения файла."
            else -> raw.ifBlank { "Ошибка: ${throwable.javaClass.simpleName}" }
        }
    }

    private fun localizeKnown(t: Throwable): String? {
        return when {
            // Also reached for a wrapped key error, because the loop in russian passes every cause
            // in the chain.
            t is UnrecoverableKeyException ->
                "Неверный пароль ЭЦП или повреждённый файл .p12"
            t is BadPaddingException ->
                "Неверный пароль ЭЦП"
            t is UnknownHostException ->
                "Нет связи с сервером. Проверьте интернет."
            t is SocketTimeoutException ->
                "Превышено время ожидания ответа сервера."
            t is ConnectException ->
                "Не удалось подключиться к серверу."
            t is SSLException ->
                "Ошибка защищённого соединения с сервером."
            else -> null
        }
    }

    /**
     * Matching is case-insensitive, and the branch order decides the result. For example, "PKCS12
     * key store mac invalid" hits the first branch through "mac invalid" and yields the
     * password-only message, never the pkcs12 one.
     */
    private fun localizeByText(raw: String): String? {
        val lower = raw.lowercase()
        return when {
            "keystore password was incorrect" in lower ||
                "password was incorrect" in lower ||
                "wrong password" in lower ||
                "key store mac invalid" in lower ||
                "keystore mac invalid" in lower ||
                "mac invalid" in lower ||
                "cannot recover key" in lower ||
                "pad block corrupted" in lower ||
                "given final block not properly padded" in lower ||
                "mac check in gcms" in lower ||
                "failed to decrypt safe contents" in lower ->
                "Неверный пароль ЭЦП"

            "pkcs12" in lower && ("integrity" in lower || "mac" in lower) ->
                "Неверный пароль ЭЦП или повреждённый файл .p12"

            "unable to resolve host" in lower || "no address associated" in lower ->
                "Нет связи с сервером. Проверьте интернет."

            "failed to connect" in lower || "connection refused" in lower ||
                "network is unreachable" in lower ->
                "Не удалось подключиться к серверу."

            "timeout" in lower || "timed out" in lower ->
                "Превышено время ожидания ответа сервера."

            "cleartext" in lower && "not permitted" in lower ->
                "Небезопасное HTTP-соединение запрещено."

            "certificate" in lower && ("not yet valid" in lower || "expired" in lower || "pinning" in lower) ->
                "Проблема с сертификатом сервера или ЭЦП."

            "permission denial" in lower || "permission denied" in lower || "eacces" in lower ->
                "Нет доступа к файлу ЭЦП. Выберите файл ещё раз."

            "file not found" in lower || "no such file" in lower || "enoent" in lower ->
                "Файл ЭЦП не найден. Выберите файл ещё раз."

            // matches needs the whole string to fit, so only bare forms such as "HTTP 404" or
            // "https500" qualify. For "HTTP 404", the digits filter gives "404", which maps to
            // code 404.
            lower.matches(Regex("https?\\s*\\d{3}")) || lower.matches(Regex("http\\s+\\d{3}")) -> {
                val code = raw.filter { it.isDigit() }.take(3).toIntOrNull()
                httpStatusMessage(code)
            }

            else -> null
        }
    }

    /**
     * 408 and 504 share the timeout text, other 5xx codes get the generic server text, and null
     * (no parsable digits) gets a generic response error.
     */
    fun httpStatusMessage(code: Int?): String = when (code) {
        401 -> "Нет доступа. Откройте подпись заново из Tegin."
        403 -> "Действие запрещено."
        404 -> "Запрос на подпись не найден или уже использован."
        408, 504 -> "Превышено время ожидания ответа сервера."
        409 -> "Конфликт данных. Обновите запрос на подпись."
        410 -> "Срок действия запроса истёк. Откройте подпись заново."
        413 -> "Файл слишком большой."
        429 -> "Слишком много запросов. Подождите немного."
        in 500..599 -> "Ошибка сервера. Попробуйте позже."
        null -> "Ошибка ответа сервера"
        else -> "Ошибка сервера (код $code)"
    }

    /**
     * True if at least one character falls in the Unicode Cyrillic block U+0400..U+04FF.
     */
    private fun looksRussian(text: String): Boolean =
        text.any { it.code in 0x0400..0x04FF }
}
