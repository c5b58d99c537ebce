package feed;

/**
 * An item of the support feed, named by the server: an issue (name) or a pre-issue (tag).
 */
public interface FeedItem {
    String getName();

    /**
     * A pre-issue is named by getTag rather than getName.
     */
    boolean isPreissue();

    String getDescription();

    String getTag();
}
