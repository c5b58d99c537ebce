package chat.messages;

import app.messaging.Conversation;
import app.net.AuthErrorInterceptor;
import app.net.CachingInterceptor;
import app.net.ConversationArchivedInterceptor;
import app.net.FormPostRequest;
import app.net.HttpStatus;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.ReopenExpiredInterceptor;
import app.net.RetryingRequest;
import app.net.StatusCodeInterceptor;
import app.net.TimestampRetryInterceptor;
import app.platform.PlatformServices;
import core.TaskRunner;
import policy.StatusPolicy;
import util.Copyable;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

/**
 * One entry of a conversation. Observers (the conversation, the screens) hear of every change
 * through notifyChanged. id is the server's id (empty until the server has the message);
 * serverId is the local row id the store gives it; key is the id the server matches it by.
 */
public class Message extends Observable implements Copyable, Serializable {
    public enum AvatarState {
        AVATAR_IMAGE_DOWNLOAD_FAILED, AVATAR_IMAGE_NOT_PRESENT, AVATAR_IMAGE_DOWNLOADING, AVATAR_IMAGE_DOWNLOADED
    }

    /**
     * Text content shown in the timeline.
     */
    public static class Content implements Serializable {
        public String text;
    }

    public String body;
    public String id;
    public String createdAt;
    public long timestamp;
    public Author author;
    public boolean fromAdmin;
    public MessageType type;
    public boolean redacted;
    public boolean starred;
    public boolean visible = true;
    public Long senderId;
    public String senderName;
    /**
     * content.text starts as the body, and applyUpdate sets both together.
     */
    public Content content = new Content();
    public Long conversationId;
    public Long serverId;
    public String key;
    public String refers;
    public String readAt;
    public String checksum;
    public boolean read;
    public int readStatus;
    public boolean deferred;
    public int version;
    public AvatarState avatarState = AvatarState.AVATAR_IMAGE_NOT_PRESENT;
    /**
     * A new message shows its date line and is not rounded until grouping says otherwise.
     */
    public BubbleStyle style = new BubbleStyle(true, false);
    /**
     * platform and context are not serialized. After deserialization they are null until
     * initialize, and createRequestChain and every save need them.
     */
    public transient PlatformServices platform;
    public transient TaskRunner context;

    public Message(String body, String createdAt, long timestamp, Author author, boolean fromAdmin, MessageType type) {
        this.body = body;
        this.createdAt = createdAt;
        this.timestamp = timestamp;
        this.author = author;
        this.fromAdmin = fromAdmin;
        this.type = type;
        this.content.text = body;
    }

    /**
     * The copy starts with no observers and no changed flag, since the Observable part is built
     * fresh.
     */
    public Message(Message message) {
        body = message.body;
        id = message.id;
        createdAt = message.createdAt;
        timestamp = message.timestamp;
        // The author and the style are rebuilt, so changing them on a copy leaves the original as
        // it was. platform and context are shared.
        author = message.author == null ? null : new Author(message.author);
        fromAdmin = message.fromAdmin;
        type = message.type;
        redacted = message.redacted;
        starred = message.starred;
        visible = message.visible;
        senderId = message.senderId;
        senderName = message.senderName;
        content.text = message.content.text;
        conversationId = message.conversationId;
        serverId = message.serverId;
        key = message.key;
        refers = message.refers;
        readAt = message.readAt;
        checksum = message.checksum;
        read = message.read;
        readStatus = message.readStatus;
        deferred = message.deferred;
        version = message.version;
        avatarState = message.avatarState;
        style = new BubbleStyle(message.style.dateVisible, message.style.rounded);
        platform = message.platform;
        context = message.context;
    }

    @Override
    public Message copy() {
        return new Message(this);
    }

    public void initialize(TaskRunner context, PlatformServices platform) {
        this.context = context;
        this.platform = platform;
    }

    /**
     * Whether the message is shown and counted in the conversation.
     */
    public boolean isSendable() {
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBody() {
        return body;
    }

    /**
     * When the message was created, as the server writes it: the history pages by it.
     */
    public String getSubtitle() {
        return createdAt;
    }

    public String getAuthorName() {
        return author == null ? null : author.name;
    }

    public String getDefaultName() {
        return senderName;
    }

    public String getSenderKey() {
        return author == null ? null : author.id;
    }

    public boolean isAvatarEnabled() {
        // Only admin-side messages show an avatar.
        return fromAdmin;
    }

    public boolean showsAuthorName() {
        // An empty name counts as no name.
        return author != null && !StringUtils.isEmpty(author.name);
    }

    public boolean showsBotName() {
        return showsAuthorName();
    }

    public String getAvatarUrl() {
        return author == null ? null : author.avatarUrl;
    }

    public AvatarState getAvatarState() {
        return avatarState;
    }

    public void setImageStatus(AvatarState state) {
        avatarState = state;
        notifyChanged();
    }

    public BubbleStyle getBubbleStyle() {
        return style;
    }

    public String getFormattedDate() {
        // Formatted on each call in the device's zone and locale, for example "3:05 PM". A new
        // SimpleDateFormat is made each time because that class is not thread-safe.
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Takes the server's copy of this message: its ids, text and times.
     */
    public void applyUpdate(Message message) {
        if (message == null) {
            return;
        }
        // Only the server's fields are taken. Author, type, local ids, conversation and style are
        // kept.
        id = message.id;
        key = message.key;
        body = message.body;
        content.text = message.content.text;
        createdAt = message.createdAt;
        timestamp = message.timestamp;
        redacted = message.redacted;
        // readAt is taken only when the server gives one, so a read time already known is not
        // cleared.
        if (message.readAt != null) {
            readAt = message.readAt;
        }
    }

    /**
     * applyUpdate, then tells the observers.
     */
    public void mergeFrom(Message message) {
        // applyUpdate alone notifies no one; call mergeFrom when screens must redraw.
        applyUpdate(message);
        notifyChanged();
    }

    public void notifyChanged() {
        // Observable notifies only after setChanged, so both calls are needed.
        setChanged();
        notifyObservers();
    }

    public String getIssueUrl(Conversation conversation) {
        return "/issues/" + conversation.getIssueId() + "/messages/";
    }

    public String getPreissueUrl(Conversation conversation) {
        return "/preissues/" + conversation.getPreissueId() + "/messages/";
    }

    /**
     * The idempotency id of a send is kept after a success (the merge of the server's copy finds
     * the local message by it) and dropped when a retry cannot change the answer.
     */
    public StatusPolicy getStatusPolicy() {
        return new StatusPolicy() {
            @Override
            public boolean isInvalidating(int statusCode) {
                // Only codes in NON_RETRIABLE_CODES drop the idempotency id.
                return HttpStatus.NON_RETRIABLE_CODES.contains(statusCode);
            }
        };
    }

    /**
     * Each interceptor wraps the one built before it. The returned StatusCodeInterceptor is
     * outermost, and FormPostRequest, innermost, does the post.
     */
    public Interceptor createRequestChain(String url) {
        FormPostRequest formPostRequest = new FormPostRequest(url, context, platform);
        CachingInterceptor cachingInterceptor = new CachingInterceptor(formPostRequest,
                platform, getStatusPolicy(), url, String.valueOf(serverId));
        TimestampRetryInterceptor timestampRetryInterceptor = new TimestampRetryInterceptor(cachingInterceptor, platform);
        AuthErrorInterceptor authErrorInterceptor = new AuthErrorInterceptor(timestampRetryInterceptor);
        RetryingRequest retryingRequest = new RetryingRequest(authErrorInterceptor);
        ReopenExpiredInterceptor reopenExpiredInterceptor = new ReopenExpiredInterceptor(retryingRequest, platform);
        ConversationArchivedInterceptor archivedInterceptor = new ConversationArchivedInterceptor(reopenExpiredInterceptor);
        NonRetriableInterceptor nonRetriableInterceptor = new NonRetriableInterceptor(archivedInterceptor);
        return new StatusCodeInterceptor(nonRetriableInterceptor);
    }
}
