package forms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bot's input: the key the user's answer refers to, whether it may be skipped, and the options
 * offered (selections).
 */
public class FormState implements Serializable {
    public static class Option implements Serializable {
        public String text;
        public String key;

        public Option(String text, String key) {
            this.text = text;
            this.key = key;
        }
    }

    public String key;
    public boolean required;
    public String skipLabel;
    public List<Option> selections = new ArrayList<>();

    public FormState(String key, boolean required, String skipLabel, List<Option> selections) {
        this.key = key;
        this.required = required;
        this.skipLabel = skipLabel;
        // A null selections keeps the empty list, so this constructor never leaves selections
        // null.
        if (selections != null) {
            this.selections = selections;
        }
    }

    public FormState(FormState state) {
        // The list is copied, so adding or removing options in the copy leaves the original alone.
        // The Option objects themselves are shared.
        this(state.key, state.required, state.skipLabel, new ArrayList<>(state.selections));
    }
}
