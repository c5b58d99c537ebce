package support;

/**
 * A choice shown in a support list.
 */
public class Option {
    public final String id;
    public final String text;

    public Option(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
