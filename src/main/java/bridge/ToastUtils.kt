package bridge

import android.content.Context
import android.widget.Toast

/** Short toasts for the set-up screens. */
object ToastUtils {
    fun show(context: Context, message: String) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
