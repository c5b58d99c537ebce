package inbox;

/**
 * The SDK's in-app inbox.
 */
public class InboxStore {
}
