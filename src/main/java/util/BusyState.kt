/*
 * Sets the busy flag around a suspending block and resets it to false on every exit, returning the
 * block's result.
 */
package util

import rhen.taxiandroid.ngui.BaseActivity

/**
 * Marks the settings busy while the block runs, and clears the mark afterwards.
 */
suspend fun withBusyState(busy: Boolean, activity: BaseActivity<*>, block: suspend () -> Boolean): Boolean {
    activity.prefs.setBusy(busy)
    try {
        return block()
    } finally {
        // This runs even when busy was false or the block threw.
        activity.prefs.setBusy(false)
    }
}
