/*
 * Callback contract for a conversation screen. It covers actions from message rows, from the
 * footer (CSAT shown, cancelled or submitted, and new conversation) and from history loading
 * (retry). The footer and retry methods share their signatures with FooterAdapter.FooterListener
 * and LoadingAdapter.RetryListener, but this interface does not extend those, so an implementation
 * of it cannot be passed where they are expected.
 */
package chat.message.adapter;

import android.view.ContextMenu;

import forms.FormState;
import messages.AdminActionCardMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.FaqListMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import messages.RequestedScreenshotMessage;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;

public interface ConversationActionListener {
    void onOptionSelected(SelectableOptionMessage message, FormState.Option option, boolean allOptionsSelected);

    void onImageClicked(ImageAttachmentMessage message);

    void onGenericAttachmentClicked(GenericAttachmentMessage message);

    void onLinkClicked(String url, Message message);

    void onAvatarClicked(Message message);

    /**
     * Takes the message itself, whereas the binder-level retry callback takes an adapter position.
     */
    void onMessageRetry(Message message);

    void onCsatShown();

    void onCsatCancelled();

    void onRetry();

    void onFileAttachmentClicked(FileAttachmentMessage message);

    void onRequestAttachmentClicked(RequestedScreenshotMessage message);

    void onCardAction(AdminActionCardMessage actionCardMessage);

    void onReviewRequestClicked(ReviewRequestMessage message);

    void onCreateContextMenu(ContextMenu menu, String body);

    void onPreviewDismissed();

    /**
     * title and content are those of the FAQ suggestion picked.
     */
    void onSuggestionSelected(FaqListMessage message, String title, String content);

    void onScreenshotClicked(ScreenshotAttachmentMessage message);

    void onCsatSubmitted(int score, String feedback);

    void onNewConversationClick();
}
