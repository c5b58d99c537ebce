package savedstate

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedStateRestarterTest {

    class Owner : SavedStateRegistryOwner {
        /**
         * create(this) runs while Owner is still being built, so registry is declared first to let
         * getLifecycle() return it by then.
         */
        val registry = LifecycleRegistry(this)
        val restarter = SavedStateRestarter.create(this)
        override fun getLifecycle(): Lifecycle = registry
        override val savedStateRegistry: SavedStateRegistry get() = restarter.savedStateRegistry
    }

    @Test
    fun savedStateComesBackInTheNextOwner() {
        val first = Owner()
        // A null bundle is the first-launch path. It must come before the lifecycle reaches
        // STARTED, as the second test shows.
        first.restarter.restore(null)
        first.registry.currentState = Lifecycle.State.RESUMED
        first.savedStateRegistry.registerSavedStateProvider("counter") { Bundle().apply { putInt("n", 42) } }
        val out = Bundle()
        // save asks each registered provider for its bundle, so "counter" ends up in out.
        first.restarter.save(out)

        val second = Owner()
        second.restarter.restore(out)
        second.registry.currentState = Lifecycle.State.CREATED

        assertEquals(42, second.savedStateRegistry.consumeRestoredStateForKey("counter")!!.getInt("n"))
    }

    @Test(expected = IllegalStateException::class)
    fun restoreAfterStartThrows() {
        val owner = Owner()
        // Attached while the lifecycle is still INITIALIZED, so restoring after the move to
        // STARTED throws IllegalStateException.
        owner.restarter.attach()
        owner.registry.currentState = Lifecycle.State.STARTED
        owner.restarter.restore(Bundle())
    }

    @Test
    fun viewTreeFindsTheOwnerSetOnTheView() {
        val owner = Owner()
        val view = View(RuntimeEnvironment.getApplication())
        // findViewTreeSavedStateRegistryOwner walks up from the view, and this view has no parent,
        // so the owner has to be set on the view itself.
        view.setOwner(owner)
        assertSame(owner, view.findViewTreeSavedStateRegistryOwner())
    }
}
