/*
 * Starts a BaseTask with a shown dialog. Through the task's onDone hook it then dismisses the
 * dialog and reports to the listener.
 */
package tasks

import android.app.ProgressDialog
import android.os.AsyncTask

/**
 * Runs BaseTasks behind a progress dialog and tells the listener when each one ends. A cancelled
 * task is not reported.
 */
class TaskRunner(private val listener: TaskListener, private var progressDialog: ProgressDialog) {
    /**
     * Cleared only when the finishing task is still the current one, so a newer task stays
     * recorded.
     */
    var currentTask: AsyncTask<*, *, *>? = null
        private set

    fun execute(task: BaseTask, dialog: ProgressDialog) {
        progressDialog = dialog
        currentTask = task
        task.onDone = {
            if (currentTask === it) currentTask = null
            if (progressDialog.isShowing) progressDialog.dismiss()
            listener.onTaskComplete(it)
        }
        // The dialog is not cancelable, so back cannot close it or stop the task.
        dialog.setCancelable(false)
        dialog.show()
        task.execute()
    }
}
