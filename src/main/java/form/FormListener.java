package form;

/**
 * The support screens' host, as its screens and form items reach it.
 */
public interface FormListener {
    /** Shows the conversation screen (or the new-conversation form when there is none). */
    void openConversation();

    /** Closes the support screens. */
    void release();
}
