package form;

/**
 * A form entry shown as an edit entry; tapped, it opens the conversation like a ButtonItem.
 */
public class EditItem extends ButtonItem {
    /**
     * Adds nothing to ButtonItem, so tapping it also opens the conversation.
     */
    public EditItem(int labelResId, String label) {
        super(labelResId, label);
    }
}
