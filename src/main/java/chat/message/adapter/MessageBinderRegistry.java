/*
 * Maps chat messages to row view types, and view types to binders, for a list adapter. getViewType
 * classifies a message, first by its redacted flag and then by its class. getBinder returns the
 * binder for that int, creating and caching it on first use, so every row of one type shares one
 * binder. The footer, typing and loading binders are built once in the constructor, kept apart
 * from the cache, and all binders share one context.
 */
package chat.message.adapter;

import android.content.Context;
import android.util.SparseArray;

import messages.AdminActionCardMessage;
import chat.messages.FileAttachmentMessage;
import messages.AdminTextMessage;
import chat.messages.ConfirmationRejectedMessage;
import chat.messages.FaqListMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import messages.RequestedScreenshotMessage;
import messages.ReopenRequestMessage;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import chat.messages.QuaraToMessage;
import messages.SystemConversationRedactedMessage;
import chat.messages.DateSeparator;
import chat.messages.SenderDivider;
import messages.SystemPublishIdMessage;
import chat.messages.TextMessage;

public class MessageBinderRegistry {
    /**
     * Cache keyed by view type int, filled lazily by getBinder and never cleared here. It uses the
     * raw type because binders with different holder and message types share it.
     */
    public SparseArray<BaseMessageBinder> bindersByType;
    public final Context context;
    public FooterAdapter footerBinder;
    public AgentTypingAdapter typingBinder;
    public LoadingAdapter loadingBinder;

    public MessageBinderRegistry(Context context) {
        this.context = context;
        bindersByType = new SparseArray<>();
        footerBinder = new FooterAdapter(context);
        typingBinder = new AgentTypingAdapter(context);
        loadingBinder = new LoadingAdapter(context);
    }

    public AgentTypingAdapter getTypingBinder() {
        return typingBinder;
    }

    public FooterAdapter getFooterBinder() {
        return footerBinder;
    }

    public LoadingAdapter getLoadingBinder() {
        return loadingBinder;
    }

    public int getViewType(Message m) {
        int type = -1;
        // Redaction overrides the class: any redacted message maps to one of the two redacted
        // types by fromAdmin alone.
        if (m.redacted) {
            return m.fromAdmin ? MessageViewType.ADMIN_REDACTED_MESSAGE.value : MessageViewType.USER_REDACTED_MESSAGE.value;
        }
        // Checks run from top to bottom and the first match wins. If one listed class extends
        // another, the earlier check decides the type; for example, a message that is both an
        // AdminTextMessage and a TextMessage maps to ADMIN_TEXT_MESSAGE.
        if (m instanceof FaqListMessage) {
            type = MessageViewType.ADMIN_SUGGESTIONS_LIST.value;
        } else if (m instanceof SelectableOptionMessage) {
            type = MessageViewType.USER_SELECTABLE_OPTION.value;
        } else if (m instanceof AdminActionCardMessage) {
            type = MessageViewType.ACTION_CARD_MESSAGE.value;
        } else if (m instanceof QuaraToMessage) {
            type = MessageViewType.USER_SMART_INTENT_MESSAGE.value;
        } else if (m instanceof AdminTextMessage) {
            type = MessageViewType.ADMIN_TEXT_MESSAGE.value;
        } else if (m instanceof TextMessage) {
            type = MessageViewType.USER_TEXT_MESSAGE.value;
        } else if (m instanceof ScreenshotAttachmentMessage) {
            type = MessageViewType.USER_SCREENSHOT_ATTACHMENT.value;
        } else if (m instanceof GenericAttachmentMessage) {
            type = MessageViewType.USER_ATTACHMENT_GENERIC.value;
        }  else if (m instanceof ImageAttachmentMessage) {
            type = MessageViewType.ADMIN_ATTACHMENT_IMAGE.value;
        } else if (m instanceof FileAttachmentMessage) {
            type = MessageViewType.ADMIN_ATTACHMENT_GENERIC.value;
        } else if (m instanceof ReviewRequestMessage) {
            type = MessageViewType.REQUESTED_APP_REVIEW.value;
        } else if (m instanceof ConfirmationRejectedMessage) {
            type = MessageViewType.CONFIRMATION_REJECTED.value;
        } else if (m instanceof RequestedScreenshotMessage) {
            type = MessageViewType.ADMIN_REQUEST_ATTACHMENT.value;
        } else if (m instanceof ReopenRequestMessage) {
            type = MessageViewType.REQUEST_FOR_REOPEN.value;
        } else if (m instanceof DateSeparator) {
            type = MessageViewType.SYSTEM_DATE.value;
        } else if (m instanceof SenderDivider) {
            type = MessageViewType.SYSTEM_DIVIDER.value;
        } else if (m instanceof SystemPublishIdMessage) {
            type = MessageViewType.SYSTEM_PUBLISH_ID.value;
        } else if (m instanceof SystemConversationRedactedMessage) {
            type = MessageViewType.SYSTEM_CONVERSATION_REDACTED_MESSAGE.value;
        }

        // Stays -1 when no class matched.
        return type;
    }

    /**
     * A cached binder is returned at once. On a miss, the int is turned back into a
     * MessageViewType. An int that fromValue cannot map gets a fresh AdminTextAdapter that is not
     * cached, so each such call builds a new one.
     */
    public BaseMessageBinder getBinder(int viewType) {
        BaseMessageBinder binder = bindersByType.get(viewType);
        if (binder != null) {
            return binder;
        }

        MessageViewType messageViewType = MessageViewType.fromValue(viewType);
        if (messageViewType == null) {
            return new AdminTextAdapter(context);
        }
        // Each case stores its binder under the same key the final get reads, so the next call for
        // that type is a cache hit.
        switch(messageViewType) {
            case ADMIN_TEXT_MESSAGE: {
                bindersByType.put(MessageViewType.ADMIN_TEXT_MESSAGE.value, new AdminTextAdapter(context));
                break;
            }
            case USER_TEXT_MESSAGE: {
                bindersByType.put(MessageViewType.USER_TEXT_MESSAGE.value, new UserTextAdapter(context));
                break;
            }
            case USER_SCREENSHOT_ATTACHMENT: {
                bindersByType.put(MessageViewType.USER_SCREENSHOT_ATTACHMENT.value, new UserScreenshotAdapter(context));
                break;
            }
            case ADMIN_ATTACHMENT_IMAGE: {
                bindersByType.put(MessageViewType.ADMIN_ATTACHMENT_IMAGE.value, new AttachmentImageAdapter(context));
                break;
            }
            case ADMIN_ATTACHMENT_GENERIC: {
                bindersByType.put(MessageViewType.ADMIN_ATTACHMENT_GENERIC.value, new AdminGenericAttachmentAdapter(context));
                break;
            }
            case REQUESTED_APP_REVIEW: {
                bindersByType.put(MessageViewType.REQUESTED_APP_REVIEW.value, new ReviewRequestBinder(context));
                break;
            }
            case CONFIRMATION_REJECTED: {
                bindersByType.put(MessageViewType.CONFIRMATION_REJECTED.value, new AdminCrMessageAdapter(context));
                break;
            }
            case ADMIN_REQUEST_ATTACHMENT: {
                bindersByType.put(MessageViewType.ADMIN_REQUEST_ATTACHMENT.value, new AdminRequestAttachmentAdapter(context));
                break;
            }
            case REQUEST_FOR_REOPEN: {
                // Reopen requests use the admin text binder, but as a separate instance from the
                // one cached for ADMIN_TEXT_MESSAGE.
                bindersByType.put(MessageViewType.REQUEST_FOR_REOPEN.value, new AdminTextAdapter(context));
                break;
            }
            case ADMIN_SUGGESTIONS_LIST: {
                bindersByType.put(MessageViewType.ADMIN_SUGGESTIONS_LIST.value, new AdminSuggestionsAdapter(context));
                break;
            }
            case USER_SELECTABLE_OPTION: {
                bindersByType.put(MessageViewType.USER_SELECTABLE_OPTION.value, new UserSelectableOptionAdapter(context));
                break;
            }
            case SYSTEM_DATE: {
                bindersByType.put(MessageViewType.SYSTEM_DATE.value, new SystemDateAdapter(context));
                break;
            }
            case SYSTEM_DIVIDER: {
                bindersByType.put(MessageViewType.SYSTEM_DIVIDER.value, new SystemDividerAdapter(context));
                break;
            }
            case SYSTEM_PUBLISH_ID: {
                bindersByType.put(MessageViewType.SYSTEM_PUBLISH_ID.value, new SystemPublishIdAdapter(context));
                break;
            }
            case ADMIN_REDACTED_MESSAGE: {
                bindersByType.put(MessageViewType.ADMIN_REDACTED_MESSAGE.value, new AdminRedactedAdapter(context));
                break;
            }
            case USER_REDACTED_MESSAGE: {
                bindersByType.put(MessageViewType.USER_REDACTED_MESSAGE.value, new UserRedactedAdapter(context));
                break;
            }
            case SYSTEM_CONVERSATION_REDACTED_MESSAGE: {
                bindersByType.put(MessageViewType.SYSTEM_CONVERSATION_REDACTED_MESSAGE.value, new SystemRedactedAdapter(context));
                break;
            }
            case USER_ATTACHMENT_GENERIC: {
                bindersByType.put(MessageViewType.USER_ATTACHMENT_GENERIC.value, new UserAttachmentGenericAdapter(context));
                break;
            }
            case ACTION_CARD_MESSAGE: {
                bindersByType.put(MessageViewType.ACTION_CARD_MESSAGE.value, new ActionCardAdapter(context));
                break;
            }
            case USER_SMART_INTENT_MESSAGE: {
                bindersByType.put(MessageViewType.USER_SMART_INTENT_MESSAGE.value, new UserQuaraToAdapter(context));
                break;
            }
        }

        return bindersByType.get(viewType);
    }
}
