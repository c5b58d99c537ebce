/*
 * Wraps a SavedStateRegistryController for one owner and drives its attach, restore and save
 * steps. `attach` must run while the owner's lifecycle is still INITIALIZED. `restore` attaches on
 * first use and only restores before the owner reaches STARTED. `save` writes the registry's state
 * into a bundle. Instances are made only through `create`.
 */
package savedstate

import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateRestarter private constructor(
    private val owner: SavedStateRegistryOwner
) {
    private val registryController = SavedStateRegistryController.create(owner)
    val savedStateRegistry = registryController.savedStateRegistry
    private var registered = false

    @MainThread
    fun attach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException(
                "Restarter must be created only during owner's initialization stage".toString()
            )
        }

        // Adds the Recreator observer and attaches the registry to the lifecycle.
        registryController.performAttach()
        registered = true
    }

    @MainThread
    fun restore(savedState: Bundle?) {
        // Only this path checks the flag, so a restore before any attach still requires the
        // INITIALIZED state.
        if (!registered) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // Restoring is allowed in INITIALIZED or CREATED; STARTED or RESUMED throws.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            registryController.performRestore(savedState)
        } else {
            throw IllegalStateException("performRestore cannot be called when owner is ${lifecycle.currentState}".toString())
        }
    }

    @MainThread
    fun save(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter = SavedStateRestarter(owner)
    }
}
