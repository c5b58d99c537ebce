package savedstate

import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A LifecycleOwner that also exposes the registry holding its saved state.
 */
interface SavedStateOwner : SavedStateRegistryOwner {
    override val savedStateRegistry: SavedStateRegistry
}
