package model;

/**
 * A file the user added to a new conversation: where it is and its name.
 */
public class Attachment {
    /**
     * Both fields are final, so an Attachment never changes after it is made.
     */
    public final String path;
    public final String name;

    public Attachment(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
