/*
 * Holds at most one `PendingState`. Setting a new one replaces any earlier state.
 * `takePendingState` returns the state and clears the slot under the instance lock, so each state
 * is taken at most once.
 */
package app.net

class PendingStateHolder {
    private var pendingState: PendingState? = null

    fun takePendingState(): PendingState? {
        synchronized(this) {
            val state = pendingState
            pendingState = null
            return state
        }
    }

    fun isEmpty(): Boolean {
        return pendingState == null
    }

    fun setPendingState(pendingState: PendingState) {
        synchronized(this) {
            this.pendingState = pendingState
        }
    }
}
