package form;

/**
 * A form entry shown as a select entry; tapped, it opens the conversation like a ButtonItem.
 */
public class SelectItem extends ButtonItem {
    /**
     * Adds nothing to ButtonItem, so tapping it also opens the conversation.
     */
    public SelectItem(int labelResId, String label) {
        super(labelResId, label);
    }
}
