/*
 * Shared waits, dialog lookup and FileProvider cleanup for the Robolectric screen tests.
 */
package kz.renlelia.signer.ui

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper until [done] holds (about 10 s at most), else fails with [state]. */
internal fun awaitMain(state: () -> String, done: () -> Boolean) {
    // Each round runs posted main-thread work, then sleeps 20 ms so background threads can move
    // on. The 500 rounds set the time limit.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    // state() is read only on timeout.
    fail("still waiting: ${state()}")
}

/** The AlertDialog on screen, if any. */
internal fun shownDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

/** FileProvider keeps a test's cache directory as its root in a static map; later tests need their own. */
internal fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
