/*
 * Couples one ProgressTask at a time to an activity and its progress dialog. setupTask shows the
 * dialog, links the task back to this manager and starts it; the task then calls onProgress and
 * onComplete on the main thread. The activity must implement TaskCompleteListener, because
 * onComplete casts it.
 */
package tasks

import android.app.Activity
import android.app.ProgressDialog

/**
 * Runs one ProgressTask at a time behind a progress dialog and tells the activity
 * (a TaskCompleteListener) when it ends. Pressing back on the dialog cancels the task. A task
 * survives a configuration change through retainTask / handleRetainedTask.
 */
class AsyncTaskManager(private val activity: Activity, private var progressDialog: ProgressDialog) {
    /**
     * Assigned before the task is linked, so the identity check in onComplete accepts its report.
     */
    private var task: ProgressTask? = null

    fun setupTask(task: ProgressTask, dialog: ProgressDialog) {
        this.task = task
        attachDialog(dialog)
        task.setManager(this)
        task.execute()
    }

    /**
     * Unlinks the task so it stops calling this manager, whose activity is going away; the
     * returned object is what handleRetainedTask expects.
     */
    fun retainTask(): Any? {
        val t = task ?: return null
        t.setManager(null)
        return t
    }

    /**
     * Linking the manager last lets a task that ended while detached close the freshly shown
     * dialog and report at once.
     */
    fun handleRetainedTask(instance: Any) {
        if (instance is ProgressTask) {
            task = instance
            attachDialog(progressDialog)
            instance.setManager(this)
        }
    }

    private fun attachDialog(dialog: ProgressDialog) {
        progressDialog = dialog
        dialog.setCancelable(true)
        // Back on the dialog cancels the task, which then completes through onCancelled.
        dialog.setOnCancelListener { task?.cancel(true) }
        // No dialog is shown over a finishing activity.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    internal fun onProgress(value: Int) {
        progressDialog.progress = value
    }

    internal fun onComplete(task: ProgressTask) {
        // Only the current task reports, and only once, since the field is cleared next.
        if (this.task !== task) return
        this.task = null
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        (activity as TaskCompleteListener).onTaskFinished(task)
    }
}
