package bm

import am.i0_2
import android.os.Build
import gl.a_2
import gl.g_2
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class b_2 : a_2(i0_2.a), i0_2 {

    // Holds `this` until the reflective lookup has been done
    @Volatile
    private var _preHandler: Any? = this

    override fun T(context: g_2, e: Throwable) {
        // Only API levels 26 and 27 forward to the platform's pre-handler
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        // invoke(null) works because the method is static. A null result, or one that is not a
        // handler, skips forwarding.
        val preHandler = o0()?.invoke(null)

        val handler = preHandler as? Thread.UncaughtExceptionHandler;

        if(handler != null) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }

    /**
     * The result is cached, including null, so later calls skip reflection. The method is accepted
     * only if it is public and static, and any lookup failure is cached as null.
     */
    fun o0(): Method? {
        val preHandler = _preHandler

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
