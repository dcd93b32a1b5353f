/*
 * Update state and size live in @Volatile fields with plain accessors, so a value set on one
 * thread is seen by others; the state starts at -1.
 */
package app.model

/**
 * The state of the app update, kept for the files directory path: -1 start a check, 1 checking,
 * 2 downloading, 3 finished (or nothing to do), and the size of the update in bytes.
 */
class FileStorage(val path: String) {
    @Volatile
    private var updateState = -1
    @Volatile
    private var updateSize = 0

    fun getUpdateState(): Int = updateState

    fun setUpdateState(state: Int) {
        updateState = state
    }

    fun getUpdateSize(): Int = updateSize

    fun setUpdateSize(size: Int) {
        updateSize = size
    }
}
