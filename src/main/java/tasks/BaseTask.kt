/*
 * Adapts AsyncTask for jobs with no return value: run executes off the main thread, and onDone,
 * which TaskRunner sets, follows on the main thread.
 */
package tasks

import android.os.AsyncTask

/**
 * A background job whose outcome the task itself keeps (in its own fields); TaskRunner runs it.
 */
abstract class BaseTask : AsyncTask<Void, Void, Unit>() {
    /**
     * Never called for a cancelled task, since only onPostExecute invokes it.
     */
    internal var onDone: ((BaseTask) -> Unit)? = null

    protected abstract fun run()

    override fun doInBackground(vararg params: Void?) = run()

    override fun onPostExecute(result: Unit?) {
        onDone?.invoke(this)
    }
}
