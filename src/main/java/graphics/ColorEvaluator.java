package graphics;

import androidx.core.graphics.ColorUtils;

public class ColorEvaluator {
    /**
     * The colour fraction of the way from start to end (0 gives start, 1 gives end).
     */
    public static int evaluate(int start, int end, float fraction) {
        // Each ARGB channel moves linearly, so 0.5 between black and white gives mid grey.
        return ColorUtils.blendARGB(start, end, fraction);
    }
}
