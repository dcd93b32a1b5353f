/*
 * The block runs on Dispatchers.IO and its result is returned; with show true, showProgress runs
 * on the main thread first and hideProgress in finally, so the dialog also closes when the block
 * throws.
 */
package app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rhen.taxiandroid.ngui.BaseActivity

/**
 * Runs the block off the main thread; while it runs the screen shows its progress dialog when
 * show is true.
 */
suspend fun <T> BaseActivity<*>.withProgress(show: Boolean, block: suspend () -> T): T {
    if (show) withContext(Dispatchers.Main) { showProgress() }
    try {
        return withContext(Dispatchers.IO) { block() }
    } finally {
        if (show) withContext(Dispatchers.Main) { hideProgress() }
    }
}
