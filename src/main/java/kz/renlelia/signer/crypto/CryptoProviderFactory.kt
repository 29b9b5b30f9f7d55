/*
 * Always returns a KalkanCryptoProvider bound to the application context; the debug flag is
 * ignored.
 */
package kz.renlelia.signer.crypto

import android.content.Context

object CryptoProviderFactory {
    fun create(appContext: Context, @Suppress("UNUSED_PARAMETER") preferMockInDebug: Boolean = false): CryptoProvider =
        KalkanCryptoProvider(appContext.applicationContext)
}
