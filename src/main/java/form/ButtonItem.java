package form;

/**
 * A form entry that, tapped, opens the conversation through the form's host.
 */
public class ButtonItem extends FormItem {
    /**
     * labelResId 0 means the label text is shown instead.
     */
    public ButtonItem(int labelResId, String label) {
        super(labelResId, label);
    }

    @Override
    public void perform() {
        // listener must be set before perform, or this throws a NullPointerException.
        listener.openConversation();
    }
}
