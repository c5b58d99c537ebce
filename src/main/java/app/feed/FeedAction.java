package app.feed;

/**
 * Something the support feed asks the SDK to do, handed to SdkComponent.createTaskAction.
 */
public interface FeedAction {
}
