/*
 * Runs a suspend block in the given scope and turns its outcome into a status message. It then
 * resets the busy flag, clears the password field and re-renders.
 */
package kz.renlelia.signer.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kz.renlelia.signer.R
import kz.renlelia.signer.util.ErrorMessages

internal suspend fun LocalActivity.launchWorkBlock(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) {
    try {
        scope.block()
    } catch (cancelled: CancellationException) {
        // A cancellation is reported as a message and not rethrown.
        state.message = getString(R.string.local_cancelled)
    } catch (error: Exception) {
        // An error with a null message gets the generic failure text.
        state.message = error.message?.let { ErrorMessages.russian(error) } ?: getString(R.string.local_failed)
    } finally {
        // Always clear the password and re-enable the UI, whatever the outcome.
        busy = false
        binding.password.text?.clear()
        render()
    }
}
