package form;

/**
 * An entry of a dynamic form, shown by its label (a string resource, or text when labelResId is
 * 0); tapping it performs it.
 */
public abstract class FormItem {
    public final int labelResId;
    public final String label;
    /** The form's host, set before perform. */
    public FormListener listener;

    public FormItem(int labelResId, String label) {
        this.labelResId = labelResId;
        this.label = label;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Must be called before perform, because subclasses call listener without a null check.
     */
    public void setListener(FormListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the entry's tap action; the listener must already be set.
     */
    public abstract void perform();
}
