/*
 * Callback the activity behind an AsyncTaskManager must implement.
 */
package tasks

/**
 * Told by AsyncTaskManager when its task has ended, cancelled or not.
 */
interface TaskCompleteListener {
    fun onTaskFinished(task: ProgressTask)
}
