package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for storage and transport (Base64 of its UTF-8 bytes).
 */
public final class Encoder {

    public static String encode(String text) {
        // NO_WRAP leaves out line breaks; null text gives null.
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
