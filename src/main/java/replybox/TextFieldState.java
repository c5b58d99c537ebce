package replybox;

/**
 * A bot's text field in the reply box: its label and placeholder, the kind of input (1 text,
 * 2 email, 3 number, 4 date), and whether it may be skipped with skipLabel.
 */
public class TextFieldState extends ReplyBoxState {
    /**
     * All fields are final; the state is replaced, never changed.
     */
    public final String label;
    public final String placeholder;
    public final int inputType;
    /**
     * Whether the field must be answered.
     */
    public final boolean required;
    public final String skipLabel;

    public TextFieldState(String label, String placeholder, int inputType, boolean required, String skipLabel) {
        this.label = label;
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.required = required;
        this.skipLabel = skipLabel;
    }
}
