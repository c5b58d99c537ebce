package form;

/**
 * A form entry shown as a text entry; tapped, it opens the conversation like a ButtonItem.
 */
public class TextItem extends ButtonItem {
    /**
     * Adds nothing to ButtonItem, so tapping it also opens the conversation.
     */
    public TextItem(int labelResId, String label) {
        super(labelResId, label);
    }
}
