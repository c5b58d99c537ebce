/*
 * Shows an error message to the user as a snackbar, an alert dialog or a toast, depending on the
 * kind of context and the requested ErrorDisplay. Only a BaseActivity can get a snackbar or a
 * dialog. Any other context falls back to a long toast.
 */
package app.bridge

import android.content.Context
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.setup2.BaseActivity
import com.google.android.material.snackbar.Snackbar
import com.lorvelio.android.monitor1.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sh.ErrorDisplay

object AlertUtils {

    /**
     * Created on first use, so the logger is only built once an error is actually shown.
     */
    private val logger: Logger by lazy { LoggerFactory.getLogger(AlertUtils::class.java) }



    fun showError(context: Context, message: String, display: ErrorDisplay= ErrorDisplay.SNAKE_BAR) {

        AppLogger.logDebug("AlertUtils", logger, "showError() message: $message")

        if (context is BaseActivity && display== ErrorDisplay.SNAKE_BAR) {
            // The snackbar is anchored to the first child of the activity's content frame. When
            // that frame has no child, nothing is shown.
            val view: ViewGroup? = context.findViewById(android.R.id.content)
            val viewGroup: ViewGroup? = view?.getChildAt(0) as ViewGroup?
            if (viewGroup != null) {
                // 5000 is the snackbar duration in milliseconds.
                Snackbar.make(viewGroup, message, 5000).show()
            }

        }else if(context is BaseActivity && display== ErrorDisplay.ALERT ){
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()

        } else if( context is BaseActivity)  {

            // Any display value other than SNAKE_BAR or ALERT reaches this branch, and it gets the
            // same snackbar as SNAKE_BAR.
            val view: ViewGroup? = context.findViewById(android.R.id.content)
            val viewGroup: ViewGroup? = view?.getChildAt(0) as ViewGroup?
            if (viewGroup != null) {
                Snackbar.make(viewGroup, message, 5000).show()
            }

        }else{
            // Non-activity contexts, such as an application context, always get a toast, whatever
            // display was requested.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
