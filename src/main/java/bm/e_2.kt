@file:JvmName("e_2")

package bm

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import dl.k_2
import dl.l_2

// Null when the main-thread dispatcher could not be created
@JvmField
val a: d_2? = try {
    // Any failure while building the main-thread handler is captured, so loading yields null
    // instead of throwing.
    c_2(a(Looper.getMainLooper(), true)).let { k_2.a(it) }
} catch (e: Throwable) {
    k_2.a(l_2.a(e))
}.let { if (!k_2.c(it)) it as d_2 else null }


@Volatile
private var choreographer: Choreographer? = null

fun a(looper: Looper, async: Boolean): Handler {

    if(async) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler;
        }

        // Older releases only expose the async flag through a hidden constructor
        return try {
            Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
        } catch (e: NoSuchMethodException) {
            // If the hidden constructor is absent, a plain synchronous Handler is returned
            // instead.
            return Handler(looper)
        }.newInstance(looper, null, true);

    }

    return Handler(looper);
}
