/*
 * Supplies report data from the SdkCore singleton: a serialized snapshot of the analytics events,
 * and the issue ID of the newest conversation.
 */
package app.info;

import app.messaging.Conversation;
import app.res.SdkCore;

import events.AnalyticsEvent;

import java.util.List;

public class InfoProvider implements ReportInfoSource {
    @Override
    public String getAnalyticsEvents() {
        // Each call goes through SdkCore.getInstance() again, so the component and platform are
        // read at call time.
        List<AnalyticsEvent> entries = SdkCore.getInstance().component.getAnalytics().snapshotEvents();
        return SdkCore.getInstance().platform.getPayloadBuilder().serializeEvents(entries);
    }

    @Override
    public String getConversationId() {
        // Returns null rather than throwing when there is no current conversation.
        Conversation conversation = SdkCore.getInstance().component.getNewestConversation();
        return conversation != null ? conversation.getIssueId() : null;
    }
}
