package ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.lorvelio.android.monitor1.R;

import errors.ErrorCode;
import errors.ErrorType;

/**
 * Tells the user about an error under the screen's content.
 */
public class MessageRenderer {
    public static void render(ErrorCode error, View view) {
        // Only a network failure has its own text; every other error shares the generic one.
        int text = error == ErrorType.NETWORK_FAILURE ? R.string.hs__network_error_msg : R.string.hs__error_msg;
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbar(View view, String text, int duration) {
        Snackbar.make(view, text, duration).show();
    }
}
