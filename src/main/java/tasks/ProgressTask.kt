/*
 * Lets a task outlive the activity that started it. Progress and completion go to whichever
 * AsyncTaskManager is attached, and both are remembered, so a manager attached later still gets
 * them.
 */
package tasks

import android.os.AsyncTask

/**
 * A background job with a Boolean result that reports its progress (and a message) to the
 * AsyncTaskManager showing it.
 */
abstract class ProgressTask : AsyncTask<Void, Int, Boolean>() {
    private var manager: AsyncTaskManager? = null
    /**
     * The latest reported value, replayed to a newly attached manager.
     */
    private var lastProgress: Int? = null
    /**
     * Set on completion or cancellation, so a later setManager can deliver onComplete.
     */
    private var done = false

    protected abstract fun runTask(): Boolean

    override fun doInBackground(vararg params: Void?): Boolean = runTask()

    protected fun reportProgress(value: Int) = publishProgress(value)

    override fun onProgressUpdate(vararg values: Int?) {
        // When several values are published together, only the last one counts.
        lastProgress = values.lastOrNull()
        lastProgress?.let { manager?.onProgress(it) }
    }

    override fun onPostExecute(result: Boolean?) {
        done = true
        manager?.onComplete(this)
    }

    /**
     * A cancelled task reports like a finished one; the listener gets the task, not a result
     * value.
     */
    override fun onCancelled() {
        done = true
        manager?.onComplete(this)
    }

    /** Attaches the manager (null detaches it); a task that ended meanwhile reports at once. */
    internal fun setManager(manager: AsyncTaskManager?) {
        this.manager = manager
        if (manager != null) {
            lastProgress?.let { manager.onProgress(it) }
            if (done) manager.onComplete(this)
        }
    }
}
