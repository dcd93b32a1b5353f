package app.net

/**
 * Callbacks run in the order added; one added twice runs twice.
 */
class CallbackList {
    private val callbacks = ArrayList<(Any?) -> Unit>()

    fun addCallback(callback: (Any?) -> Unit) {
        callbacks.add(callback)
    }

    /**
     * Adding or removing a callback from inside a callback throws ConcurrentModificationException.
     */
    fun dispatch(data: Any?) {
        for (callback in callbacks) {
            callback(data)
        }
    }

    /**
     * Removes the first entry equal to this reference, so keep the same lambda instance.
     */
    fun removeCallback(callback: (Any?) -> Unit) {
        callbacks.remove(callback)
    }
}
