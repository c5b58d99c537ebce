package savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Stores the given [SavedStateRegistryOwner] as a tag on this [View].
 */
fun View.setOwner(owner: SavedStateRegistryOwner?) {
    // Passing null stores null under the same key, so later lookups find no owner.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
