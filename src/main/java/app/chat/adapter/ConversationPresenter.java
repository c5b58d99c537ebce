package app.chat.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.ConversationController;
import app.feed.ConversationManager;
import app.feed.ConversationViewContract;
import app.messaging.Conversation;
import app.net.UrlConfig;
import app.platform.ServiceProviderImpl;
import app.res.StringRes;
import app.share.ShareCallback;
import app.share.ShareItem;
import app.share.Sharer;
import app.socket.WebSocketClient;
import app.socket.WebSocketListener;
import chat.ChatTimeline;
import chat.TimelineListener;
import chat.message.adapter.ConversationActionListener;
import chat.messages.Author;
import chat.messages.FaqListMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.MessageMarker;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import core.Task;
import core.TaskRunner;
import csat.CsatState;
import dynamicform.BaseFragment;
import dynamicform.FormActivity;
import forms.FormState;
import help.ui.FaqFragment;
import intents.ExpandedStatus;
import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;
import intents.SmartIntent;
import messages.AdminActionCardMessage;
import messages.RequestedScreenshotMessage;
import quarato.view.QuaraToActions;
import rules.ConversationRules;
import screenshot.ScreenshotInfo;
import senders.SenderInfo;
import util.AppPrefs;

/**
 * Joins the conversation screen to one conversation: the messages the manager adds or changes
 * show in the list, ordered, with date separators and grouping, through a ChatTimeline; the reply
 * box, the attached images, the smart-intent sheet and the CSAT footer send through the manager on
 * the core's worker. While the screen is open, the support server's web socket pushes the agent's
 * typing and messages.
 */
public class ConversationPresenter implements ConversationActionListener, QuaraToActions, AppPrefs<Message>,
        TimelineListener, WebSocketListener {
    public final ConversationManager manager;
    public final Conversation conversation;
    public final TaskRunner core;
    /** The timeline's items as the screen shows them (a copy, changed on the main thread). */
    public final List<Message> messages = new ArrayList<>();
    public ChatTimeline timeline;
    public volatile WebSocketClient socket;
    public ConversationViewContract view;
    public ConversationController controller;
    /** The list's parent: its accessibility follows the sheets over it. */
    public View content;
    /** The smart-intent sheet while it is shown. */
    public View sheet;
    /** The screen, which opens the system picker for an image to attach. */
    public BaseFragment host;
    /** The agent's request for a screenshot that the image being attached answers, if any. */
    public String requestedScreenshot;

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
        timeline = new ChatTimeline(core.platform, core);
        List<Message> entries = new ArrayList<>(conversation.entries);
        timeline.setData(senders(entries), entries, false, this);
        messages.addAll(timeline.getItemsCopy());
        view.setMessages(messages);
        if (conversation.state == CsatState.NONE && ConversationRules.isResolvedState(conversation.resolution)) {
            view.handleCsatState(MessageMarker.CSAT_RATING);
        }
        conversation.entries.decorate(this);
        connectSocket();
    }

    public void detach() {
        conversation.entries.decorate(null);
        timeline.detachListener();
        if (socket != null) {
            socket.disconnect();
        }
        view = null;
    }

    /**
     * The timeline's senders are the conversation's sides (user, agent, bot, system), each message's
     * side taken from its author; the side that wrote last comes last, as the timeline reads it.
     */
    private static List<SenderInfo> senders(List<Message> entries) {
        Map<Long, SenderInfo> senders = new HashMap<>();
        for (Message message : entries) {
            sender(message);
            SenderInfo info = senders.get(message.senderId);
            if (info == null) {
                senders.put(message.senderId, info = new SenderInfo(message.senderId, 0, message.senderName, message.getTimestamp()));
            }
            info.timestamp = Math.max(info.timestamp, message.getTimestamp());
        }
        List<SenderInfo> list = new ArrayList<>(senders.values());
        Collections.sort(list, (a, b) -> Long.compare(a.timestamp, b.timestamp));
        return list;
    }

    private static Message sender(Message message) {
        Author.AuthorType side = message.author == null ? Author.AuthorType.SYSTEM : message.author.type;
        message.senderId = (long) side.ordinal();
        message.senderName = message.author == null ? null : message.author.name;
        return message;
    }

    // Changes of the conversation's messages come from the worker and go through the timeline; the
    // avatars of new messages that show one are loaded.
    @Override
    public void onAdded(final Collection<? extends Message> items) {
        for (Message message : items) {
            timeline.addOrUpdateItem(sender(message));
            if (message.isAvatarEnabled()) {
                manager.persistMessage(message);
            }
        }
    }

    @Override
    public void onUpdated(final Message item) {
        timeline.addOrUpdateItem(sender(item));
    }

    // TimelineListener: the timeline changes on the worker; the screen takes a copy on the main thread.
    private void show(final int start, final int count, final boolean inserted) {
        final List<Message> items = timeline.getItemsCopy();
        core.post(new Runnable() {
            @Override
            public void run() {
                messages.clear();
                messages.addAll(items);
                if (view == null) {
                    return;
                }
                if (count < 0) {
                    view.notifyAdapterChanged();
                    view.scrollToPreviousMessage();
                } else if (inserted) {
                    view.onMessagesAdded(start, count);
                    view.scrollToPreviousMessage();
                } else {
                    view.onMessagesUpdated(start, count);
                }
            }
        });
    }

    @Override
    public void onItemsChanged() {
        show(0, -1, false);
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void onItemsAdded() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onRangeChanged(int position, int count) {
        show(position, count, false);
    }

    @Override
    public void onRangeInserted(int positionStart, int itemCount) {
        show(positionStart, itemCount, true);
    }

    // WebSocketListener: the agent's typing and messages, pushed by the support server.
    private void connectSocket() {
        final String url = UrlConfig.protocol.replace("http", "ws") + core.platform.getPreferences().getString("domain", "") + "/ws";
        core.runInParallel(new Task() {
            @Override
            public void execute() {
                try {
                    socket = new WebSocketClient.Builder(url).setListener(ConversationPresenter.this).build();
                    socket.connect();
                } catch (java.io.IOException e) {
                    onFailure(null, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onOpen(WebSocketClient webSocket) {
    }

    @Override
    public void onDisconnected() {
        setAgentTyping(false);
    }

    /** {"type":"agent_typing"} shows the typing row; {"type":"new_message","message":{...}} adds the agent's message. */
    @Override
    public void onMessage(WebSocketClient webSocket, String text) {
        final JSONObject event = ServiceProviderImpl.json(text);
        if ("agent_typing".equals(event.optString("type"))) {
            setAgentTyping(true);
        } else if ("new_message".equals(event.optString("type")) && event.optJSONObject("message") != null) {
            setAgentTyping(false);
            send(new Task() {
                @Override
                public void execute() {
                    manager.mergeMessages(conversation, true,
                            Collections.singletonList(ServiceProviderImpl.message(event.optJSONObject("message"))), null);
                }
            });
        }
    }

    @Override
    public void onFailure(WebSocketClient webSocket, String error) {
        setAgentTyping(false);
    }

    private void setAgentTyping(final boolean typing) {
        core.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.setAgentTyping(typing);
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
        view.showOptionsMenu(Collections.singletonList(StringRes.hs__attach_screenshot_btn));
    }

    public void onAttachmentOptionSelected(int optionId) {
        requestedScreenshot = null;
        host.pickImage();
    }

    /** Sends the picked image as a screenshot, answering the agent's request it was picked for. */
    public void sendScreenshot(final ScreenshotInfo screenshot) {
        final String request = requestedScreenshot;
        requestedScreenshot = null;
        send(new Task() {
            @Override
            public void execute() {
                manager.addUserMessage(conversation, screenshot, request);
            }
        });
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

    /** The agent's file is downloaded into the app, its progress shown in its row, then opened. */
    @Override
    public void onActionCardClicked(final FileAttachmentMessage message) {
        core.platform.getRateLimiter().share(new ShareItem(message.fileName, message.url, message.contentType, false),
                Sharer.ShareScope.INTERNAL_ONLY, null, new ShareCallback() {
                    @Override
                    public void onProgress(String url, int progress) {
                        showDownload(message, progress);
                    }

                    @Override
                    public void onComplete(String url, final String mimeType, final String localPath) {
                        message.filePath = localPath;
                        showDownload(message, -1);
                        core.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.openAttachment(localPath, mimeType);
                                }
                            }
                        });
                    }

                    @Override
                    public void onWarning(String url, int code) {
                        showDownload(message, -1);
                    }
                });
    }

    private void showDownload(final FileAttachmentMessage message, final int progress) {
        send(new Task() {
            @Override
            public void execute() {
                message.downloadProgress = progress;
                message.notifyChanged();
            }
        });
    }

    @Override
    public void onRequestAttachmentClicked(RequestedScreenshotMessage message) {
        requestedScreenshot = message.key;
        host.pickImage();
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

    /** A long-press on a message's text offers copy, which puts the text on the clipboard. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final String body) {
        menu.add(android.R.string.copy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((ClipboardManager) content.getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(null, body));
                return true;
            }
        });
    }

    /** The picked image is not sent. */
    @Override
    public void onPreviewDismissed() {
        requestedScreenshot = null;
    }

    /** The suggested FAQ opens on the single-FAQ screen; that it was read goes to the server. */
    @Override
    public void onSuggestionSelected(FaqListMessage message, String title, String resultType) {
        for (FaqListMessage.FaqItem faq : message.faqs) {
            if (faq.title.equals(title)) {
                manager.submitActionCard(conversation, message, faq.faqId, faq.faqId);
                ((FormActivity) host.requireActivity()).show(FaqFragment.newQuestion(faq.faqId));
                return;
            }
        }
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
        view.handleCsatState(MessageMarker.START_NEW_CONVERSATION);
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
