/*
 * Builds a main-thread coroutine dispatcher on a Handler that posts asynchronous messages, which
 * the looper does not hold back behind sync barriers. asHandler uses the public createAsync
 * factory on API 28 and later. On older releases it uses the hidden three-argument constructor,
 * and falls back to an ordinary Handler if that constructor is absent.
 */
package coroutines

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

// Null when the main-thread dispatcher could not be created
@JvmField
val Main: HandlerDispatcher? = try {
    asHandler(Looper.getMainLooper(), true).asCoroutineDispatcher().let { Result.success(it) }
} catch (e: Throwable) {
    Result.failure(e)
}.let { if (!it.isFailure) it.getOrThrow() else null }


@Volatile
private var choreographer: Choreographer? = null

fun asHandler(looper: Looper, async: Boolean): Handler {

    if(async) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler;
        }

        // Older releases only expose the async flag through a hidden constructor
        return try {
            Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }.newInstance(looper, null, true);

    }

    // With async false, messages keep normal ordering behind sync barriers.
    return Handler(looper);
}
