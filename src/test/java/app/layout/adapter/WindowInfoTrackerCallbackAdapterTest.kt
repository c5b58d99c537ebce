package app.layout.adapter

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowInfoTrackerCallbackAdapterTest {

    @Test
    fun listenerGetsLayoutsUntilRemoved() = runBlocking {
        // Unlimited capacity means send never suspends and trySend after removal still succeeds
        // with no collector.
        val layouts = Channel<WindowLayoutInfo>(Channel.UNLIMITED)
        val tracker = object : WindowInfoTracker {
            override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> = layouts.consumeAsFlow()
        }
        val received = mutableListOf<WindowLayoutInfo>()
        val consumer = Consumer<WindowLayoutInfo> { received.add(it) }
        val adapter = WindowInfoTrackerCallbackAdapter(tracker)
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        // Runnable::run delivers on the calling thread, so received needs no other executor to be
        // filled.
        adapter.addListener(activity, Runnable::run, consumer)
        layouts.send(WindowLayoutInfo(emptyList()))
        adapter.removeListener(consumer)
        // Sent after removal, this layout must not reach the consumer, so exactly one is expected.
        layouts.trySend(WindowLayoutInfo(emptyList()))

        assertEquals(listOf(WindowLayoutInfo(emptyList())), received)
    }
}
