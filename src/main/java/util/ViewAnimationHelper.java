package util;

import android.view.View;

/**
 * Shows, hides and turns views, animated over duration ms (0: at once).
 */
public class ViewAnimationHelper {
    public static void showView(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Starts transparent only when animating; a duration of 0 shows the view at full alpha at
        // once.
        view.setAlpha(duration > 0 ? 0f : 1f);
        view.animate().alpha(1f).setDuration(duration);
    }

    public static void hideView(final View view, long duration) {
        if (duration <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        // The view becomes GONE only when the fade ends, and its alpha stays 0 afterwards.
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void rotateView(View view, long duration, float degrees) {
        // The rotation is absolute, not added to the current angle.
        view.animate().rotation(degrees).setDuration(duration);
    }
}
