/*
 * Callback a TaskRunner owner implements to read a finished task.
 */
package tasks

/**
 * Told by TaskRunner when a BaseTask has ended.
 */
interface TaskListener {
    fun onTaskComplete(task: BaseTask)
}
