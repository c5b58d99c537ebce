/*
 * Provides a coroutine exception handler that, only on API 26 and 27, passes an exception to the
 * platform's uncaught-exception pre-handler on the current thread. The Method for
 * Thread.getUncaughtExceptionPreHandler is looked up by reflection once and cached in _preHandler,
 * where `this` marks "not looked up yet".
 */
package coroutines

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class AndroidExceptionPreHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    // Holds `this` until the reflective lookup has been done
    @Volatile
    private var _preHandler: Any? = this

    override fun handleException(context: CoroutineContext, e: Throwable) {
        // Only API levels 26 and 27 forward to the platform's pre-handler
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        // invoke(null) works because only a static method is cached. A null result, or an object
        // that is not an UncaughtExceptionHandler, means nothing is forwarded.
        val preHandler = preHandler()?.invoke(null)

        val handler = preHandler as? Thread.UncaughtExceptionHandler;

        if(handler != null) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }

    fun preHandler(): Method? {
        val preHandler = _preHandler

        // A cached null means a failed lookup, so later calls skip reflection.
        if(preHandler != this) {
           return preHandler as Method?
        }

        return try {
           val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler");

            if((method.modifiers and Modifier.PUBLIC != 0) && (method.modifiers and Modifier.STATIC != 0)) {
                method
            } else {
                null
            }
        } catch (t: Throwable)  {
            null
        }.also { _preHandler = it }
    }
}
