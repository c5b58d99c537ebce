package app.chat.adapter;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.feed.ConversationController;
import app.feed.ConversationManager;
import app.feed.ConversationViewContract;
import app.messaging.Conversation;
import chat.message.adapter.ConversationActionListener;
import chat.messages.FaqListMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import core.Task;
import core.TaskRunner;
import forms.FormState;
import intents.ExpandedStatus;
import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;
import intents.SmartIntent;
import messages.AdminActionCardMessage;
import messages.RequestedScreenshotMessage;
import quarato.view.QuaraToActions;
import util.AppPrefs;

/**
 * Joins the conversation screen to one conversation: the messages the manager adds or changes
 * show in the list, the reply box, the smart-intent sheet and the CSAT footer send through the
 * manager on the core's worker.
 */
public class ConversationPresenter implements ConversationActionListener, QuaraToActions, AppPrefs<Message> {
    public final ConversationManager manager;
    public final Conversation conversation;
    public final TaskRunner core;
    public final List<Message> messages = new ArrayList<>();
    public ConversationViewContract view;
    public ConversationController controller;
    /** The list's parent: its accessibility follows the sheets over it. */
    public View content;
    /** The smart-intent sheet while it is shown. */
    public View sheet;

    public ConversationPresenter(ConversationManager manager, Conversation conversation, TaskRunner core) {
        this.manager = manager;
        this.conversation = conversation;
        this.core = core;
    }

    /** Shows the conversation's messages and follows its changes. */
    public void attach(ConversationViewContract view, ConversationController controller, View content) {
        this.view = view;
        this.controller = controller;
        this.content = content;
        for (Message message : conversation.entries) {
            if (message.isVisible()) {
                messages.add(message);
            }
        }
        view.setMessages(messages);
        conversation.entries.decorate(this);
    }

    public void detach() {
        conversation.entries.decorate(null);
        view = null;
    }

    // Changes of the conversation's messages come from the worker; the list changes on the main thread.
    @Override
    public void onAdded(final Collection<? extends Message> items) {
        final List<Message> added = new ArrayList<>(items);
        core.post(new Runnable() {
            @Override
            public void run() {
                int start = messages.size();
                for (Message message : added) {
                    if (message.isVisible() && !messages.contains(message)) {
                        messages.add(message);
                    }
                }
                if (view != null && messages.size() > start) {
                    view.onMessagesAdded(start, messages.size() - start);
                    view.scrollToPreviousMessage();
                }
            }
        });
    }

    @Override
    public void onUpdated(final Message item) {
        core.post(new Runnable() {
            @Override
            public void run() {
                int index = messages.indexOf(item);
                if (view != null && index >= 0) {
                    view.onMessagesUpdated(index, 1);
                }
            }
        });
    }

    private void send(final Task task) {
        core.execute(task);
    }

    public void onRefreshRequested() {
        send(new Task() {
            @Override
            public void execute() {
                manager.refreshConversation(conversation);
            }
        });
    }

    public void setMetadataFlags(Map<String, Boolean> flags) {
        // the screen keeps no metadata of its own
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        view.hideValidationError();
    }

    /** Sends what the reply box holds; an empty reply shows the detail error. */
    public void onSendClicked() {
        final String text = view.getReplyText().trim();
        if (text.isEmpty()) {
            view.showValidationError(1);
            return;
        }
        view.setReplyText("");
        send(new Task() {
            @Override
            public void execute() {
                manager.addUserTextMessage(conversation, text);
            }
        });
    }

    public void onAttachClicked() {
    }

    public void onAttachmentOptionSelected(int optionId) {
    }

    public void onOptionSelected(FormState.Option option, boolean skipped) {
        final Message pending = manager.findPendingOption(conversation);
        view.hidePicker(true);
        view.onOptionsCleared();
        if (pending instanceof SelectableOptionMessage) {
            onOptionSelected((SelectableOptionMessage) pending, option, true);
        }
    }

    public void onSkipClicked() {
        onOptionSelected(null, true);
    }

    public void onSearchQueryChanged(String query) {
        if (query.isEmpty()) {
            view.hideClearSearchButton();
        } else {
            view.showClearSearchButton();
        }
    }

    public void setContentImportantForAccessibility(int mode) {
        content.setImportantForAccessibility(mode);
    }

    public void restoreContentAccessibility() {
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    // ConversationActionListener: the message rows

    @Override
    public void onOptionSelected(final SelectableOptionMessage message, final FormState.Option option, final boolean allOptionsSelected) {
        send(new Task() {
            @Override
            public void execute() {
                manager.addOptionResponse(conversation, message, option, allOptionsSelected);
            }
        });
    }

    @Override
    public void onImageClicked(ImageAttachmentMessage message) {
        view.openMediaAttachment(message.filePath, message.contentType);
    }

    @Override
    public void onGenericAttachmentClicked(GenericAttachmentMessage message) {
        view.openAttachment(message.filePath, message.contentType);
    }

    @Override
    public void onLinkClicked(String url, Message message) {
        view.openLink(url);
    }

    @Override
    public void onAvatarClicked(Message message) {
    }

    @Override
    public void onMessageRetry(final Message message) {
        send(new Task() {
            @Override
            public void execute() {
                manager.sendMessageByType(conversation, message);
            }
        });
    }

    @Override
    public void onCsatShown() {
    }

    @Override
    public void onCsatCancelled() {
    }

    @Override
    public void onRetry() {
        onRefreshRequested();
    }

    @Override
    public void onActionCardClicked(FileAttachmentMessage message) {
        view.openDownloadUrl(message.url);
    }

    @Override
    public void onRequestAttachmentClicked(RequestedScreenshotMessage message) {
    }

    @Override
    public void onCardAction(AdminActionCardMessage actionCardMessage) {
        view.openLink(actionCardMessage.card.actionUrl);
    }

    @Override
    public void onReviewRequestClicked(final ReviewRequestMessage message) {
        send(new Task() {
            @Override
            public void execute() {
                manager.sendDeferredMessage(conversation, message);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, String body) {
    }

    @Override
    public void onPreviewDismissed() {
    }

    @Override
    public void onSuggestionSelected(FaqListMessage message, String title, String resultType) {
    }

    @Override
    public void onScreenshotClicked(ScreenshotAttachmentMessage message) {
        view.openMediaAttachment(message.filePath, message.contentType);
    }

    /** The CSAT footer's rating goes to the server; the screen says it was sent. */
    @Override
    public void onCsatSubmitted(final int score, final String feedback) {
        send(new Task() {
            @Override
            public void execute() {
                manager.setCsatRating(conversation, score, feedback);
            }
        });
        view.showCsatSubmitted();
    }

    @Override
    public void onNewConversationClick() {
    }

    // QuaraToActions: the smart-intent sheet

    @Override
    public void setPeekHeight(View inputView, int peekHeight) {
        sheet = inputView;
        ((ViewGroup) content.getRootView().findViewById(android.R.id.content)).addView(inputView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCollapseRequested() {
    }

    @Override
    public void onExpandRequested() {
    }

    @Override
    public void onSearchIntentSelected(SearchIntent searchIntent) {
        sendIntent(searchIntent.title);
    }

    /** A picked question is the conversation's first message. */
    @Override
    public void onLeafIntentSelected(LeafIntent leafIntent) {
        sendIntent(leafIntent.label);
    }

    @Override
    public void onRootIntentSelected(RootIntent rootIntent) {
        controller.setQuaraToState(new ExpandedStatus(rootIntent.label, null, false, new ArrayList<SmartIntent>(rootIntent.leaves)));
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onShowSearch() {
    }

    @Override
    public void onHideRequested() {
        if (sheet != null) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
            sheet = null;
        }
    }

    @Override
    public void onQueryChanged(CharSequence query) {
        controller.setClearButtonVisible(query.length() > 0);
    }

    private void sendIntent(final String text) {
        controller.onDismiss(true);
        send(new Task() {
            @Override
            public void execute() {
                manager.addUserTextMessage(conversation, text);
            }
        });
    }
}
