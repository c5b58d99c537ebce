package app.feed;

/**
 * A page of conversation history: those up to latestId, with messages older than olderThan
 * (both created-at times as the server writes them).
 */
public class LoadRequest {
    /**
     * Both stay the server's strings unchanged; neither is parsed into a time.
     */
    public final String latestId;
    public final String olderThan;

    public LoadRequest(String latestId, String olderThan) {
        this.latestId = latestId;
        this.olderThan = olderThan;
    }
}
