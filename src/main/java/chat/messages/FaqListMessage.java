/*
 * Holds a list of FAQ suggestions shown in a conversation and reports to the server, once, that a
 * suggestion was read. recordFaqSelection stores the first selected publish id and then calls
 * sendSuggestionRead. sendSuggestionRead posts to "/faqs_suggestion_read/" through a short
 * interceptor chain. markRead sets suggestionRead, and both it and the first selection persist the
 * message through the event cache. FaqItem is an immutable FAQ entry that supports copying.
 */
package chat.messages;

import app.messaging.Conversation;
import app.net.CachingInterceptor;
import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;
import app.net.TimestampRetryInterceptor;
import util.Copyable;
import util.ListUtils;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.Session;
import task.Syncable;

import java.util.List;
import java.util.Map;

public class FaqListMessage extends ContentMessage {
    /**
     * Replaced wholesale by applyUpdate when the update is also a FaqListMessage.
     */
    public List<FaqItem> faqs;
    /**
     * Stays false until markRead runs after a successful or non-retriable report.
     */
    public boolean suggestionRead = false;
    /**
     * Empty until the first FAQ selection. sendSuggestionRead does nothing while it is empty.
     */
    public String faqPublishId = "";
    public final String faqListId;

    public FaqListMessage(String body, String messageId, String rawContent, long timestamp, Author author,
                          List<FaqItem> faqs, String faqListId, MessageType type) {
        super(body, messageId, rawContent, timestamp, author, type);
        this.faqs = faqs;
        this.faqListId = faqListId;
    }

    public FaqListMessage(FaqListMessage faqListMessage) {
        super(faqListMessage);
        // The copy gets its own list via ListUtils.copyList. applyUpdate, in contrast, assigns the
        // other message's list reference directly, so the two messages then share it.
        this.faqs = ListUtils.copyList(faqListMessage.faqs);
        this.suggestionRead = faqListMessage.suggestionRead;
        this.faqPublishId = faqListMessage.faqPublishId;
        this.faqListId = faqListMessage.faqListId;
    }

    @Override
    public FaqListMessage copy() {
        return new FaqListMessage(this);
    }

    public void recordFaqSelection(Conversation conversation, Syncable syncable, String faqId, String faqPublishId) {
        // Only the first selection is recorded. A later selection leaves the stored publish id
        // alone and only sends a read report that is still pending.
        if (!StringUtils.isEmpty(this.faqPublishId) && !isReadPending()) {
            return;
        }

        // The first selection's publish id is saved right away, so it is kept even if the read
        // report below throws.
        if (StringUtils.isEmpty(this.faqPublishId)) {
            this.faqPublishId = faqPublishId;
            platform.getEventCache().saveMessage(this);
        }

        // Example: the first call with an empty id and an unread state stores the id, saves, then
        // sends. A later call after markRead returns at the first check. A later call after a
        // failed report skips storing and retries the send.
        if (!isReadPending()) {
            return;
        }
        sendSuggestionRead(conversation, syncable);
    }

    public boolean isReadPending() {
        return !suggestionRead;
    }

    /**
     * Persists the read flag so a restored message does not report again.
     */
    public final void markRead() {
        this.suggestionRead = true;
        platform.getEventCache().saveMessage(this);
    }

    public void sendSuggestionRead(Conversation conversation, Syncable syncable) {
        // Without a publish id there is nothing to report, so the method returns silently.
        if (StringUtils.isEmpty(faqPublishId)) {
            return;
        }

        Map<String, String> messageParams = RequestParams.userParams(syncable);

        // A preissue conversation is identified by preissue_id. Otherwise issue_id is sent.
        if (conversation.isPreissue()) {
            messageParams.put("preissue_id", conversation.getPreissueId());
        } else {
            messageParams.put("issue_id", conversation.getIssueId());
        }
        messageParams.put("message_id", id);
        messageParams.put("faq_publish_id", faqPublishId);

        FormPostRequest formPostRequest = new FormPostRequest("/faqs_suggestion_read/", context, platform);
        // The cache layer is keyed by this endpoint and the message id.
        CachingInterceptor cachingInterceptor = new CachingInterceptor(formPostRequest,
                platform, getStatusPolicy(), "/faqs_suggestion_read/", id);
        TimestampRetryInterceptor timestampRetryInterceptor = new TimestampRetryInterceptor(cachingInterceptor, platform);
        NonRetriableInterceptor nonRetriableInterceptor = new NonRetriableInterceptor(timestampRetryInterceptor);
        Interceptor statusCodeInterceptor = new StatusCodeInterceptor(nonRetriableInterceptor);

        try {
            statusCodeInterceptor.intercept(new Session(messageParams));
            markRead();
        } catch (ApiException e) {
            // NON_RETRIABLE is treated as finished and marks the message read, so it is not
            // reported again. Other errors propagate with suggestionRead still false.
            if (e.errorCode == ErrorType.NON_RETRIABLE) {
                markRead();
            } else {
                throw e;
            }
        }
    }

    @Override
    public void applyUpdate(Message msg) {
        super.applyUpdate(msg);
        // Only the faqs list is taken from a FaqListMessage update. Read state and publish id are
        // left as they are.
        if (msg instanceof FaqListMessage) {
            faqs = ((FaqListMessage) msg).faqs;
        }
    }

    public FaqListMessage(String body, String messageId, String rawContent, long timestamp, Author author, List<FaqItem> faqs, String faqListId) {
        super(body, messageId, rawContent, timestamp, author, MessageType.FAQ_LIST);
        this.faqs = faqs;
        this.faqListId = faqListId;
    }

    /**
     * Restores a stored message together with its read flag and publish id. The other constructors
     * leave these at false and empty.
     */
    public FaqListMessage(String body, String messageId, String rawContent, long timestamp, Author author, List<FaqItem> faqs, String faqListId, boolean isSuggestionRead, String faqPublishId) {
        super(body, messageId, rawContent, timestamp, author, MessageType.FAQ_LIST);
        this.faqs = faqs;
        this.suggestionRead = isSuggestionRead;
        this.faqPublishId = faqPublishId;
        this.faqListId = faqListId;
    }

    public static final class FaqItem implements Copyable, java.io.Serializable {
        public final String content;
        public final String faqId;
        public final String title;

        public FaqItem(String faqId, String title, String content) {
            this.faqId = faqId;
            this.title = title;
            this.content = content;
        }

        /**
         * Copies the three string references. Since the fields are final and strings are
         * immutable, the copy is independent.
         */
        public FaqItem(FaqItem faq) {
            this.faqId = faq.faqId;
            this.title = faq.title;
            this.content = faq.content;
        }

        @Override
        public FaqItem copy() {
            return new FaqItem(this);
        }
    }
}
