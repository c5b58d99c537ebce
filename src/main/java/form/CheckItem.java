package form;

/**
 * A form entry shown as a check entry; tapped, it opens the conversation like a ButtonItem.
 */
public class CheckItem extends ButtonItem {
    /**
     * Adds nothing to ButtonItem, so tapping it also opens the conversation.
     */
    public CheckItem(int labelResId, String label) {
        super(labelResId, label);
    }
}
