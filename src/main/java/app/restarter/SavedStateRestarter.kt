/*
 * Owns a `SavedStateRegistry` for a `SavedStateOwner` and binds it to the owner's lifecycle.
 * `attach()` must run while the lifecycle is still `INITIALIZED`. `performRestore` attaches on
 * demand and must run before the owner reaches `STARTED`. `performSave` writes the registry's
 * state into the given bundle. Instances come only from `create()`.
 */
package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateRestarter private constructor(
    private val owner: SavedStateOwner,
) {
    private var attached = false
    val savedStateController: SavedStateRegistry = SavedStateRegistry()

    fun attach() {
        val lifecycle: Lifecycle = owner.getLifecycle()
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        lifecycle.addObserver(Recreator(owner))
        savedStateController.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        // Restoring attaches on demand, so a caller may skip `attach()`, but the `INITIALIZED`
        // check then applies at restore time.
        if (!attached) {
            attach()
        }
        val lifecycle: Lifecycle = owner.getLifecycle()
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is " + lifecycle.currentState }
        savedStateController.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        savedStateController.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
