package text;

import java.text.Normalizer;

public class TextNormalizer {
    /**
     * The text without accents, so "Réseau" reads "Reseau".
     */
    public static String normalize(String text) {
        // NFD splits letters from their accents, then every combining mark is dropped.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
