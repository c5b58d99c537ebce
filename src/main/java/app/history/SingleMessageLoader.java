/*
 * Loader for a single conversation. While its source is enabled it is ready. Once the source is
 * disabled, it compares timestamps in the account's cached conversations: if any other
 * conversation is newer than the target, it marks itself superseded. Otherwise readiness depends
 * on the refresher.
 */
package app.history;

import util.CollectionUtils;

import java.util.List;

import app.messaging.Conversation;
import app.platform.PlatformServices;
import task.Syncable;

public class SingleMessageLoader extends MessageLoader {

    public PlatformServices context;
    public Syncable account;
    public Long messageId;
    /**
     * Set only in isReady and never cleared here, so once true every later isReady returns false.
     */
    public boolean superseded = false;

    public SingleMessageLoader(PlatformServices context, Syncable account, Long messageId, TokenRefresher refresher, long count) {
        super(context, new SingleMessageSource(context.getEventCache(), messageId), refresher, count);
        this.context = context;
        this.account = account;
        this.messageId = messageId;
    }

    @Override
    public boolean isReady() {
        if (this.superseded) {
            return false;
        }
        if (this.source.getEnabled()) {
            return true;
        }
        // Timestamp stays 0 if the conversation is absent, so then any other conversation supersedes it.
        List<Conversation> conversations = this.context.getEventCache().observeThreads(account.getId()).getValue();
        if (!CollectionUtils.isEmpty(conversations)) {
            long timestamp = 0;
            for (Conversation conversation : conversations) {
                if (conversation.id.equals(messageId)) {
                    timestamp = conversation.getTimestamp();
                    break;
                }
            }
            // A target at 500 and another conversation at 600 mark this loader superseded.
            for (Conversation conversation : conversations) {
                if (conversation.id.equals(messageId)) {
                    continue;
                }
                if (timestamp < conversation.getTimestamp()) {
                    this.superseded = true;
                    return false;
                }
            }
        }
        return this.refresher.canRefresh();
    }
}
