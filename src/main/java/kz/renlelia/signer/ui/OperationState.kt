/*
 * Tracks one operation's phase. beginSubmit lets a submit through once, only from SIGNING and only
 * when the owner equals the current non-null generation.
 */
package kz.renlelia.signer.ui

internal class OperationState {
    enum class Phase { IDLE, LOADING, READY, SIGNING, SUBMITTING, UNKNOWN, COMPLETE, FAILED }

    var phase: Phase = Phase.IDLE
    var submitted: Boolean = false
    var generation: String? = null

    fun beginSubmit(owner: String?): Boolean {
        if (owner == null || owner != generation || phase != Phase.SIGNING || submitted) {
            return false
        }
        submitted = true
        phase = Phase.SUBMITTING
        return true
    }
}
