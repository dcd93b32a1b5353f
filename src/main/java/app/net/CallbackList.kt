/*
 * Keeps an ordered list of callbacks and invokes each one with every dispatched value; the `add`
 * and `remove` aliases forward to `addCallback` and `removeCallback`.
 */
package app.net

class CallbackList<T> {
    /**
     * Duplicates are kept, so a callback added twice runs twice per dispatch.
     */
    private val callbacks = ArrayList<(T) -> Unit>()

    fun addCallback(callback: (T) -> Unit) {
        callbacks.add(callback)
    }

    fun addListener(callback: (T) -> Unit) = addCallback(callback)

    fun add(callback: (T) -> Unit) = addCallback(callback)

    fun dispatch(data: T) {
        for (callback in callbacks) {
            callback(data)
        }
    }

    fun removeCallback(callback: (T) -> Unit) {
        // Removes only the first matching entry, and a lambda matches only when it is the same
        // instance.
        callbacks.remove(callback)
    }

    fun removeListener(callback: (T) -> Unit) = removeCallback(callback)

    fun remove(callback: (T) -> Unit) = removeCallback(callback)
}
