/*
 * Adapts a WindowInfoTracker's flow-based layout updates to listener-style registration with an
 * Executor and a Consumer. Adding a listener launches one coroutine that collects the flow and
 * passes each value to accept on the executor's threads. Removing the listener cancels that
 * coroutine. The jobs map links each consumer to its coroutine and is read and written only under
 * the lock.
 */
package app.layout.adapter

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class WindowInfoTrackerCallbackAdapter(private val tracker: WindowInfoTracker) : WindowInfoTracker {
    private val lock = ReentrantLock()
    private val jobs = mutableMapOf<Consumer<*>, Job>()

    // Starts at most one collector per consumer; the flow is collected on the executor.
    fun <T : Any> launchCollector(
        executor: Executor,
        consumer: Consumer<T>,
        flow: Flow<T>
    ) {
        lock.withLock {
            // A consumer that is already registered is ignored, even with another activity or
            // executor; remove it first to register it again.
            if (jobs[consumer] == null) {
                val scope = CoroutineScope(executor.asCoroutineDispatcher())
                val job = scope.launch {
                    flow
                        .collect { value -> consumer.accept(value) }
                }
                jobs[consumer] = job
            }
        }
    }

    fun addListener(
        activity: Activity,
        executor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        launchCollector(executor, consumer, tracker.windowLayoutInfo(activity))
    }

    fun cancelJob(consumer: Consumer<*>) {
        lock.withLock {
            // An unknown consumer is a no-op; cancel stops collection, then the entry is dropped
            // so the consumer can be added again.
            jobs[consumer]?.cancel()
            jobs.remove(consumer)
        }
    }

    fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        cancelJob(consumer)
    }

    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        return tracker.windowLayoutInfo(activity)
    }
}
