package validation;

/**
 * Checks of what the user typed in the new-conversation form.
 */
public class InputValidator {
    public enum ValidationError {
        EMPTY, ONLY_SPECIAL_CHARACTERS, LESS_THAN_MINIMUM_LENGTH, INVALID_EMAIL
    }

    /** The error of a conversation's first message, or null when it may be sent. */
    public static ValidationError validateMessage(String text, int minLength) {
        // A null text is treated like an empty one and reports EMPTY.
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return ValidationError.EMPTY;
        }
        // (?s) lets the dots cross line breaks, so one letter or digit of any script on any line
        // is enough to pass.
        if (!trimmed.matches("(?s).*[\\p{L}\\p{N}].*")) {
            return ValidationError.ONLY_SPECIAL_CHARACTERS;
        }
        // The length is counted after trimming.
        return trimmed.length() < minLength ? ValidationError.LESS_THAN_MINIMUM_LENGTH : null;
    }
}
