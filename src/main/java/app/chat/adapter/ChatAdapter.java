/*
 * Drives a RecyclerView for a chat conversation made of three zones: an optional history-loading
 * row at position 0, then one row per message, then up to two trailing rows (agent typing
 * indicator, then conversation footer). getItemCount and getItemViewType map each adapter position
 * to a zone, and onCreateViewHolder and onBindViewHolder dispatch by view type to binders from
 * MessageBinderRegistry. The adapter registers itself as listener on the binders it creates, so
 * taps come back here and are forwarded to the ConversationActionListener while one is set. List
 * indices and adapter positions differ by getHeaderCount, so every translation between them goes
 * through that offset.
 */
package app.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextMenu;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import chat.message.adapter.AgentTypingAdapter;
import chat.message.adapter.BaseMessageBinder;
import chat.message.adapter.ConversationActionListener;
import chat.message.adapter.FooterAdapter;
import chat.message.adapter.LoadingAdapter;
import chat.message.adapter.MessageBinderRegistry;
import chat.message.adapter.MessageViewType;

import messages.AdminActionCardMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.FaqListMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.LoadingState;
import chat.messages.Message;
import chat.messages.MessageMarker;
import messages.RequestedScreenshotMessage;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;

import forms.FormState;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BaseMessageBinder.MessageActionListener, FooterAdapter.FooterListener, LoadingAdapter.RetryListener {

    /**
     * Holds the caller's list by reference; the caller must report changes through onItemsChanged
     * or onItemsInserted so the header offset is applied.
     */
    public List<Message> items;
    /**
     * NONE means no footer row; any other marker adds one trailing row after the typing row.
     */
    public MessageMarker footer = MessageMarker.NONE;

    public boolean showAvatar;
    /**
     * When true, adds one trailing row directly after the last message.
     */
    public boolean typing = false;

    public ConversationActionListener listener;
    /**
     * Supplies the binder for each view type and decides which view type a message uses.
     */
    public MessageBinderRegistry holderFactory;

    /**
     * NONE hides the header row; any other state shows one row at position 0.
     */
    public LoadingState historyState = LoadingState.NONE;
    /** Off while the conversation takes no attachments: a requested screenshot's button does nothing. */
    public boolean attachmentsEnabled = true;

    public ChatAdapter(Context context,
                       List<Message> items,
                       boolean showAvatar,
                       ConversationActionListener listener) {
        this.holderFactory = new MessageBinderRegistry(context);

        this.items = items;
        this.showAvatar = showAvatar;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint ("RecyclerView") int position) {
        // Dispatches on the type the holder was created for, so each binder receives the holder
        // class it built.
        int viewType = holder.getItemViewType();

        if (viewType == MessageViewType.HISTORY_LOADING_VIEW.value) {
            holderFactory.getLoadingBinder()
                    .bindLoadingState((LoadingAdapter.LoadingViewHolder) holder, historyState);
        } else if (viewType == MessageViewType.CONVERSATION_FOOTER.value) {
            holderFactory
                    .getFooterBinder()
                    .bindFooter((FooterAdapter.FooterViewHolder) holder, footer);
        } else if (viewType == MessageViewType.AGENT_TYPING_FOOTER.value) {
            holderFactory.getTypingBinder()
                    .applyAvatarMargin((AgentTypingAdapter.AgentTypingViewHolder) holder, showAvatar);
        } else {
            // Only message rows reach this branch, and getItem removes the header offset before
            // indexing the list.
            Message item = getItem(position);
            holderFactory.getBinder(viewType)
                    .bindView(holder, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == MessageViewType.HISTORY_LOADING_VIEW.value) {
            LoadingAdapter loadingAdapter = holderFactory.getLoadingBinder();
            // Lets a retry tap in the loading row call onRetry on this adapter.
            loadingAdapter.setListener(this);
            return loadingAdapter.createViewHolder(parent);
        } else if (viewType == MessageViewType.CONVERSATION_FOOTER.value) {
            FooterAdapter footerAdapter = holderFactory.getFooterBinder();
            footerAdapter.setListener(this);
            return footerAdapter.createViewHolder(parent);
        } else if (viewType == MessageViewType.AGENT_TYPING_FOOTER.value) {
            // The typing row gets no listener; it only has its avatar margin applied at bind time.
            return holderFactory.getTypingBinder().onCreateViewHolder(parent);
        } else {
            BaseMessageBinder binder = holderFactory.getBinder(viewType);
            // Message binders report actions to this adapter, which forwards them to the
            // conversation listener.
            binder.setActionListener(this);
            return binder.createViewHolder(parent);
        }
    }

    /**
     * Returns 0 to 2; for example typing on and a footer marker set gives 2.
     */
    public final int getTrailingCount() {
        int extra = 0;
        if (typing) {
            extra += 1;
        }

        if (footer != MessageMarker.NONE) {
            extra += 1;
        }
        return extra;
    }

    // The typing indicator comes first after the messages, followed by the conversation footer.
    public final int getFooterViewType(int position) {
        // Example: header shown and 5 messages put the first trailing position at 6, so position 6
        // has offset 0 and position 7 has offset 1.
        int footerOffset = position - (getHeaderCount() + getContentCount());
        boolean hasCsat = footer != MessageMarker.NONE;
        // With typing off, offset 0 is the footer; with both on, typing takes offset 0 and the
        // footer offset 1.
        if (footerOffset == 0) {
            if (typing) {
                return MessageViewType.AGENT_TYPING_FOOTER.value;
            }

            if (hasCsat) {
                return MessageViewType.CONVERSATION_FOOTER.value;
            }
        } else if (footerOffset == 1) {
            if (hasCsat) {
                return MessageViewType.CONVERSATION_FOOTER.value;
            }
        }

        // Each position below getItemCount matches one of the cases above, because
        // getTrailingCount counts exactly the rows handled here.
        return -1;
    }

    public final int getHeaderCount() {
        return historyState != LoadingState.NONE ? 1 : 0;
    }

    public final int getHistoryViewType() {
        return MessageViewType.HISTORY_LOADING_VIEW.value;
    }

    public int getContentCount() {
        return items.size();
    }

    // Adapter positions include the optional history loading header.
    public final Message getItem(int position) {
        // Example: with the header shown, adapter position 1 reads items.get(0); position 0 must
        // not be passed while the header is shown.
        int realPosition = position - getHeaderCount();
        return items.get(realPosition);
    }

    public void onItemsChanged(int positionStart, int itemCount) {
        // Converts list indices to adapter positions; with the header shown, list index 3 is
        // announced as position 4.
        int offset = getHeaderCount();
        notifyItemRangeChanged(positionStart + offset, itemCount);
    }

    public void onItemsInserted(int positionStart, int itemCount) {
        int offset = getHeaderCount();
        notifyItemRangeInserted(positionStart + offset, itemCount);
    }

    public void setTyping(boolean isTyping) {
        // Notifying only on a real change keeps the announced row count equal to getItemCount.
        if (typing != isTyping) {
            typing = isTyping;
            // The typing row follows the history row (when shown) and the messages.
            if (isTyping) {
                // The index equals the old first trailing position, so the new typing row lands
                // before any footer row.
                notifyItemRangeInserted(getHeaderCount() + items.size(), 1);
            } else {
                notifyItemRangeRemoved(getHeaderCount() + items.size(), 1);
            }
        }
    }

    /**
     * No rebind is needed: onRequestAttachmentClicked reads this flag when the tap happens.
     */
    public void setAttachmentsEnabled(boolean enabled) {
        attachmentsEnabled = enabled;
    }

    public void setFooter(MessageMarker csatMarker) {
        // A null marker is treated as NONE; a full refresh is used because the footer row may
        // appear, disappear or change.
        footer = csatMarker == null ? MessageMarker.NONE : csatMarker;
        notifyDataSetChanged();
    }

    public void setHistoryState(LoadingState state) {
        // Null and unchanged states are ignored, so each call notifies at most one change at
        // position 0.
        if (state != null && historyState != state) {
            LoadingState prevState = historyState;
            // Leaving NONE inserts the header row, entering NONE removes it, and a move between
            // two shown states only rebinds it.
            if (prevState == LoadingState.NONE) {
                historyState = state;
                notifyItemInserted(0);
            } else if (state == LoadingState.NONE) {
                historyState = state;
                notifyItemRemoved(0);
            } else {
                historyState = state;
                notifyItemChanged(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must stay consistent with getItemViewType, which splits positions by the same three
        // counts.
        return getHeaderCount() + getContentCount() + getTrailingCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the header count are the loading row, then come the messages, and the
        // rest are trailing rows.
        if (position < getHeaderCount()) {
            return getHistoryViewType();
        }

        if (position < getHeaderCount() + getContentCount()) {
            // getItem removes the header offset before the registry picks a type for the message.
            return holderFactory.getViewType(getItem(position));
        }

        return getFooterViewType(position);
    }

    @Override
    public void onMessageRetryClicked (int position) {
        if (listener != null) {
            // The position is treated as an adapter position, so getItem subtracts the header
            // before reading the list.
            Message message = getItem(position);
            listener.onMessageRetry(message);
        }
    }

    @Override
    public void onRetry() {
        // Every forwarded action is dropped while no listener is set, for example after
        // clearListener.
        if (listener != null) {
            listener.onRetry();
        }
    }

    @Override
    public void onCsatShown () {
        if (listener != null) {
            listener.onCsatShown();
        }
    }

    @Override
    public void onCsatCancelled() {
        if (listener != null) {
            listener.onCsatCancelled();
        }
    }

    @Override
    public void onCsatSubmitted(int rating, String feedback) {
        if (listener != null) {
            listener.onCsatSubmitted(rating, feedback);
        }
    }

    @Override
    public void onNewConversationClick () {
        if (listener != null) {
            listener.onNewConversationClick();
        }
    }

    /**
     * After this call the adapter still binds rows, but all taps and footer events are ignored.
     */
    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void onOptionSelected(SelectableOptionMessage message, FormState.Option option, boolean singleSelect) {
        if (listener != null) {
            listener.onOptionSelected(message, option, singleSelect);
        }
    }

    @Override
    public void onSuggestionSelected(FaqListMessage message, String title, String content) {
        if (listener != null) {
            listener.onSuggestionSelected(message, title, content);
        }
    }

    @Override
    public void onFileAttachmentClicked(FileAttachmentMessage message) {
        if (listener != null) {
            listener.onFileAttachmentClicked(message);
        }
    }

    @Override
    public void onPreviewDismissed() {
        if (listener != null) {
            listener.onPreviewDismissed();
        }
    }

    @Override
    public void onReviewRequestClicked(ReviewRequestMessage message) {
        if (listener != null) {
            listener.onReviewRequestClicked(message);
        }
    }

    @Override
    public void onLinkClicked(String url, Message message) {
        if (listener != null) {
            listener.onLinkClicked(url, message);
        }
    }

    @Override
    public void onCardAction(AdminActionCardMessage message) {
        if (listener != null) {
            listener.onCardAction(message);
        }
    }

    @Override
    public void onImageClicked(ImageAttachmentMessage message) {
        if (listener != null) {
            listener.onImageClicked(message);
        }
    }

    @Override
    public void onGenericAttachmentClicked(GenericAttachmentMessage message) {
        if (listener != null) {
            listener.onGenericAttachmentClicked(message);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, String url) {
        if (listener != null) {
            listener.onCreateContextMenu(menu, url);
        }
    }

    @Override
    public void onAvatarClicked(Message message) {
        if (listener != null) {
            listener.onAvatarClicked(message);
        }
    }

    @Override
    public void onScreenshotClicked(ScreenshotAttachmentMessage screenshotAttachmentMessage) {
        if (listener != null) {
            listener.onScreenshotClicked(screenshotAttachmentMessage);
        }
    }

    @Override
    public void onRequestAttachmentClicked(RequestedScreenshotMessage requestAttachmentMessage) {
        // Unlike the other forwards, this one also needs attachments enabled, so taps while they
        // are off are dropped.
        if (listener != null && attachmentsEnabled) {
            listener.onRequestAttachmentClicked(requestAttachmentMessage);
        }
    }
}
