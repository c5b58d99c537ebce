package validation;

/**
 * Checks of what the user typed in the new-conversation form.
 */
public class InputValidator {
    public enum ValidationError {
        EMPTY, ONLY_SPECIAL_CHARACTERS, LESS_THAN_MINIMUM_LENGTH, INVALID_EMAIL
    }
}
