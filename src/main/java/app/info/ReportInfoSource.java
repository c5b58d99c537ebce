package app.info;

/**
 * Extra information the SDK attaches to its reports: the pending analytics events and the
 * current conversation's id.
 */
public interface ReportInfoSource {
    /**
     * Both values are attached to reports as plain strings.
     */
    String getAnalyticsEvents();

    String getConversationId();
}
