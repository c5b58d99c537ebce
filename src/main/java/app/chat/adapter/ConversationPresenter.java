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
import app.feed.EntryListPresenter;
import app.messaging.Conversation;
import app.net.NonRetriableInterceptor;
import app.net.QueryGetRequest;
import app.net.StatusCodeInterceptor;
import app.net.UrlConfig;
import app.platform.ResponseParserImpl;
import app.res.SdkCore;
import app.res.StringRes;
import app.share.ShareCallback;
import app.share.ShareItem;
import app.share.Sharer;
import app.socket.WebSocketClient;
import app.socket.WebSocketListener;
import app.sync.ReadStateUpdater;
import chat.ChatTimeline;
import chat.ChatView;
import chat.TimelineListener;
import chat.message.adapter.ConversationActionListener;
import chat.messages.AttachmentMessage;
import chat.messages.Author;
import chat.messages.FaqListMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.LoadingState;
import chat.messages.Message;
import chat.messages.MessageMarker;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import core.Task;
import core.TaskRunner;
import csat.CsatState;
import errors.ApiException;
import dates.DateFormatter;
import errors.ErrorInfo;
import forms.FormState;
import intents.ConversationStatus;
import intents.EmptySearchStatus;
import dynamicform.BaseFragment;
import dynamicform.FormActivity;
import conversation.NewConversationFragment;
import help.ui.FaqFragment;
import intents.ExpandedStatus;
import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;
import intents.SearchStatus;
import intents.Section;
import intents.SmartIntent;
import messages.AdminActionCardMessage;
import messages.RequestedScreenshotMessage;
import quarato.view.QuaraToActions;
import request.Session;
import screenshot.ScreenshotInfo;
import senders.SenderInfo;
import store.RemoteConfig;
import util.AppPrefs;

/**
 * Joins the conversation screen to one conversation: the messages the manager adds or changes
 * show in the list, ordered, with date separators and grouping, through a ChatTimeline; the reply
 * box, the attached images, the smart-intent sheet and the CSAT footer send through the manager on
 * the core's worker. While the screen is open, the support server's web socket pushes the agent's
 * typing, messages and status changes, and the agent's messages are read. The user's previous
 * conversations page in above this one through the history presenter, whose ChatView this is.
 */
public class ConversationPresenter implements ConversationActionListener, QuaraToActions, AppPrefs<Message>,
        TimelineListener, WebSocketListener, ChatView {
    public final ConversationManager manager;
    public final Conversation conversation;
    public final TaskRunner core;
    /** The user's conversations shown: this one, and the previous ones once paged in. */
    public EntryListPresenter history;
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
    /** The sheet's first page: the server's smart intents. */
    public Section section;
    /** The screen, which opens the system picker for an image to attach. */
    public BaseFragment host;
    /** The agent's request for a screenshot that the image being attached answers, if any. */
    public String requestedScreenshot;

    /**
     * Only stores its arguments; view, timeline and history stay null until attach, which must
     * come before any other call.
     */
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
        // The timeline gets a copy of the entries, with each message's sender id stamped by
        // senders() first.
        List<Message> entries = new ArrayList<>(conversation.entries);
        timeline.setData(senders(entries), entries, false, this);
        // view.setMessages receives this very list; show() clears and refills it in place, so the
        // view keeps one list object throughout.
        messages.addAll(timeline.getItemsCopy());
        view.setMessages(messages);
        showCsatFooter();
        history = core.getTaskManager().getCurrentTask().createPresenter(false, null);
        history.addEntry(conversation);
        history.attach(this);
        history.applyDecorators(this);
        send(new Task() {
            @Override
            public void execute() {
                markRead();
            }
        });
        connectSocket();
        openSmartIntents();
    }

    public void detach() {
        conversation.entries.decorate(null);
        history.detach();
        timeline.detachListener();
        // socket is assigned on a parallel task (hence volatile) and stays null until that task
        // has built it.
        if (socket != null) {
            socket.disconnect();
        }
        // Cleared last; tasks already posted to the main thread check view and do nothing once it
        // is null.
        view = null;
    }

    /**
     * The timeline's senders are the conversation's sides (user, agent, bot, system), each message's
     * side taken from its author; the side that wrote last comes last, as the timeline reads it.
     */
    private static List<SenderInfo> senders(List<Message> entries) {
        Map<Long, SenderInfo> senders = new HashMap<>();
        for (Message message : entries) {
            // sender() runs first because it sets senderId, the map key used below.
            sender(message);
            SenderInfo info = senders.get(message.senderId);
            if (info == null) {
                // The first message of a side creates its entry; Math.max then keeps that side's
                // latest timestamp.
                senders.put(message.senderId, info = new SenderInfo(message.senderId, 0, message.senderName, message.getTimestamp()));
            }
            info.timestamp = Math.max(info.timestamp, message.getTimestamp());
        }
        List<SenderInfo> list = new ArrayList<>(senders.values());
        // Sorted by each side's last message, oldest first: user at 100 and 300 and agent at 200
        // gives agent (200), then user (300).
        Collections.sort(list, (a, b) -> Long.compare(a.timestamp, b.timestamp));
        return list;
    }

    private static Message sender(Message message) {
        // The side's ordinal is the sender id, so all agents share one id; reordering AuthorType
        // changes every id. No author means SYSTEM.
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
            // Every added or changed message is restamped before the timeline sees it, so its side
            // follows its current author.
            timeline.addOrUpdateItem(sender(message));
            if (message.isAvatarEnabled()) {
                manager.loadAvatar(message);
            }
        }
    }

    @Override
    public void onUpdated(final Message item) {
        timeline.addOrUpdateItem(sender(item));
    }

    // TimelineListener: the timeline changes on the worker; the screen takes a copy on the main thread.
    private void show(final int start, final int count, final boolean inserted) {
        // Copied on the calling thread, so the posted code shows the timeline as it was at this
        // call.
        final List<Message> items = timeline.getItemsCopy();
        core.post(new Runnable() {
            @Override
            public void run() {
                List<Message> before = new ArrayList<>(messages);
                messages.clear();
                messages.addAll(items);
                // messages follows the timeline even with no view; only the notifications are
                // skipped.
                if (view == null) {
                    return;
                }
                // A count of -1 comes from onItemsChanged and means the whole list may differ.
                if (count < 0) {
                    // Only the rows between the unchanged ones at the top and at the end go and come, so the rows
                    // around keep their place (a page joining at a change of sender leaves the list where it was).
                    int top = 0;
                    // Rows are compared by identity, not equals: a new object for the same message
                    // counts as changed.
                    while (top < before.size() && top < items.size() && before.get(top) == items.get(top)) {
                        top++;
                    }
                    int end = 0;
                    // Both bounds subtract top so the two runs never overlap; [A,B] to [A,B] gives
                    // top 2 and end 0.
                    while (end < before.size() - top && end < items.size() - top
                            && before.get(before.size() - 1 - end) == items.get(items.size() - 1 - end)) {
                        end++;
                    }
                    // Example: [A,B,C] to [X,A,B,C] gives top 0 and end 3, so nothing is removed
                    // and one row is added at 0.
                    view.onMessagesRemoved(top, before.size() - top - end);
                    view.onMessagesAdded(top, items.size() - top - end);
                    view.onMessagesUpdated(0, items.size());
                    // An end of 0 means the last row changed, so the list scrolls to it.
                    if (end == 0) {
                        view.scrollToLastMessage();
                    }
                } else if (inserted) {
                    view.onMessagesAdded(start, count);
                    // A new message at the end is scrolled to; older ones paged in above leave the list where it was.
                    if (start + count == items.size()) {
                        view.scrollToLastMessage();
                    }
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
        // Built and connected on a parallel task, not on the worker that runs send()'s tasks.
        core.runInParallel(new Task() {
            @Override
            public void execute() {
                try {
                    socket = new WebSocketClient.Builder(url).setListener(ConversationPresenter.this).build();
                    socket.connect();
                } catch (java.io.IOException e) {
                    // A failed connect ends like a socket failure: the typing row is hidden.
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

    /**
     * {"type":"agent_typing"} shows the typing row; {"type":"new_message","message":{...}} adds the agent's message;
     * {"type":"status_changed","conversation":{...}} brings the server's copy of the conversation (ResponseParser.parseConversation).
     */
    @Override
    public void onMessage(WebSocketClient webSocket, String text) {
        final JSONObject event = ResponseParserImpl.json(text);
        if ("agent_typing".equals(event.optString("type"))) {
            setAgentTyping(true);
        } else if ("new_message".equals(event.optString("type")) && event.optJSONObject("message") != null) {
            // The typing row goes away before the message is merged on the worker.
            setAgentTyping(false);
            send(new Task() {
                @Override
                public void execute() {
                    manager.mergeMessages(conversation, true,
                            Collections.singletonList(ResponseParserImpl.message(event.optJSONObject("message"))), null);
                    // Runs after the merge, so the new agent message is among those marked read.
                    markRead();
                }
            });
        } else if ("status_changed".equals(event.optString("type"))) {
            final Conversation remote = core.platform.createResponseParser().parseConversation(event.optJSONObject("conversation").toString());
            send(new Task() {
                @Override
                public void execute() {
                    // A pushed status for a conversation other than the current one is dropped.
                    if (history.isCurrent(remote)) {
                        // The server's copy (the issue a pre-issue became, its status and messages) is taken; the
                        // status change then runs as setConversationStatus runs it: its effects, kept, shown.
                        if (conversation.isPreissue()) {
                            manager.mergeConversationState(conversation, remote, true, null);
                        } else {
                            manager.copyConversationState(conversation, remote, true, null);
                        }
                        manager.handleStatusChange(conversation);
                        manager.dataStore.saveThread(conversation);
                        history.onStatusChanged(conversation.resolution);
                        markRead();
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(WebSocketClient webSocket, String error) {
        setAgentTyping(false);
    }

    private void setAgentTyping(final boolean typing) {
        // Socket callbacks arrive off the main thread and may come after detach, hence the post
        // and the view check.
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
        // Runs the task on the core's executor rather than on the caller's thread.
        core.execute(task);
    }

    /** The server's configuration is read; a new conversation (no message yet) opens the smart-intent sheet on its intents. */
    private void openSmartIntents() {
        send(new Task() {
            @Override
            public void execute() {
                final Section intents = smartIntents(core);
                // Only a conversation with no messages yet gets the sheet; a null section shows
                // nothing.
                if (intents != null && conversation.entries.isEmpty()) {
                    core.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                section = intents;
                                view.openSection(intents);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The SDK's configuration on the server (GET UrlConfig.configPath), read by parseConfig: its
     * settings (such as the agents' avatar template) are kept in the SDK's store, and its smart
     * intents are the sheet's first page; null when it has none or cannot be read.
     */
    public static Section smartIntents(TaskRunner core) {
        try {
            // StatusCodeInterceptor wraps NonRetriableInterceptor, which wraps the GET; the
            // session carries an empty header map.
            RemoteConfig config = core.platform.createResponseParser().parseConfig(new StatusCodeInterceptor(new NonRetriableInterceptor(new QueryGetRequest(
                    UrlConfig.configPath, core, core.platform))).intercept(new Session(new HashMap<String, String>())).body);
            // The config is applied to the SDK before its intents are returned, even when it has
            // none.
            SdkCore.getInstance().component.applyConfig(config);
            return config.smartIntents;
        } catch (ApiException e) {
            return null;
        }
    }

    /** The topics, or with a query the questions holding it under their topic; none gives the empty search. */
    private ConversationStatus search(String query) {
        // A blank query, including one of spaces only, gives the full topic list.
        if (query.trim().isEmpty()) {
            return new ExpandedStatus(section.title, section.hint, section.searchable, section.items);
        }
        List<SmartIntent> results = new ArrayList<>();
        for (SmartIntent topic : section.items) {
            // Every top-level item must be a RootIntent, or this cast throws.
            for (SmartIntent leaf : ((RootIntent) topic).leaves) {
                // Case-insensitive substring match on the trimmed query: ' Reset ' finds 'How to
                // reset'.
                if (leaf.label.toLowerCase().contains(query.trim().toLowerCase())) {
                    results.add(new SearchIntent(topic.label, leaf.label));
                }
            }
        }
        // Search results are always marked searchable (true), whatever section.searchable says.
        return results.isEmpty() ? new EmptySearchStatus(section.title, section.hint, true, results,
                content.getResources().getString(StringRes.hs__picker_no_options))
                : new SearchStatus(section.title, section.hint, true, results);
    }

    /** The agent's messages on the open screen are read: the read-state sync marks them, on the device and the server. */
    private void markRead() {
        new ReadStateUpdater(core.platform, core).markRead(manager.user, null, DateFormatter.now(core.platform).second);
        new app.sync.TaskRunner(core.platform, core, manager.user, null).start();
    }

    /**
     * The footer follows the conversation's status: a resolved one not yet rated shows the CSAT footer; a
     * rejected, archived or author-mismatched one its reason and the new-conversation button.
     */
    private void showCsatFooter() {
        switch (conversation.resolution) {
            case RESOLUTION_ACCEPTED:
            case RESOLUTION_EXPIRED:
                // Accepted or expired conversations show the rating only while no CSAT state is
                // recorded.
                if (conversation.state == CsatState.NONE) {
                    view.handleCsatState(MessageMarker.CSAT_RATING);
                }
                break;
            case REJECTED:
                view.handleCsatState(MessageMarker.REJECTED_MESSAGE);
                break;
            case ARCHIVED:
                view.handleCsatState(MessageMarker.ARCHIVAL_MESSAGE);
                break;
            case AUTHOR_MISMATCH:
                view.handleCsatState(MessageMarker.AUTHOR_MISMATCH);
                break;
            default:
                break;
        }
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
        // Trimmed first, so a reply of only spaces counts as empty.
        final String text = view.getReplyText().trim();
        if (text.isEmpty()) {
            view.showValidationError(1);
            return;
        }
        // Cleared on the main thread at once; the text captured above is what the worker sends.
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
        // An attachment the user starts is not an answer to any earlier agent request.
        requestedScreenshot = null;
        host.pickImage();
    }

    /** Sends the picked image as a screenshot, answering the agent's request it was picked for. */
    public void sendScreenshot(final ScreenshotInfo screenshot) {
        // Taken and cleared before the task, so a later pick cannot reuse this request.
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
        // Only a pending SelectableOptionMessage is answered; otherwise the picker just closes.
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

    /** The agent's image is downloaded into the app, its progress shown in its row, which then shows it; once there it opens. */
    @Override
    public void onImageClicked(ImageAttachmentMessage message) {
        // Opens only once downloaded; any other state starts a download that does not open the
        // image.
        if (message.downloadState == ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED) {
            view.openMediaAttachment(message.filePath, message.contentType);
        } else {
            download(message, false);
        }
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

    /** The history row's tap to retry. */
    @Override
    public void onRetry() {
        onTopReached();
    }

    /** The agent's file is downloaded into the app, its progress shown in its row, then opened. */
    @Override
    public void onFileAttachmentClicked(final FileAttachmentMessage message) {
        download(message, true);
    }

    /** Downloads the agent's file or image into the app, its progress shown in its row; it keeps the saved file and its served type. */
    private void download(final AttachmentMessage message, final boolean open) {
        // INTERNAL_ONLY keeps the file inside the app; progress goes to the worker and opening to
        // the main thread.
        core.platform.getSharer().share(new ShareItem(message.fileName, message.url, message.contentType, false),
                Sharer.ShareScope.INTERNAL_ONLY, null, new ShareCallback() {
                    @Override
                    public void onProgress(String url, int progress) {
                        showDownload(message, progress);
                    }

                    @Override
                    public void onComplete(String url, final String mimeType, final String localPath) {
                        // Path and type are set before showDownload(-1), so the restored row sees
                        // the saved file.
                        message.filePath = localPath;
                        message.contentType = mimeType;
                        showDownload(message, -1);
                        core.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null && open) {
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

    /** The download's progress in percent, -1 once it ended: an image downloading shows the bytes it has, then the image once there. */
    private void showDownload(final AttachmentMessage message, final int progress) {
        send(new Task() {
            @Override
            public void execute() {
                // Anything that is not an image must be a FileAttachmentMessage, or the cast in
                // the else branch throws.
                if (message instanceof ImageAttachmentMessage) {
                    ImageAttachmentMessage image = (ImageAttachmentMessage) message;
                    // A progress of -1 ends the download: the image row is restored from what the
                    // message now holds.
                    if (progress < 0) {
                        image.restore(core.platform);
                    } else {
                        // Percent to bytes: a size of 2,000,000 at 25 gives 500,000 downloaded.
                        image.downloadedBytes = image.size * progress / 100;
                        image.downloadState = ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADING;
                    }
                } else {
                    ((FileAttachmentMessage) message).downloadProgress = progress;
                }
                message.notifyChanged();
            }
        });
    }

    @Override
    public void onRequestAttachmentClicked(RequestedScreenshotMessage message) {
        // Kept until sendScreenshot, onPreviewDismissed or a plain attach clears it.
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
    public void onSuggestionSelected(FaqListMessage message, String title, String content) {
        for (FaqListMessage.FaqItem faq : message.faqs) {
            // The first FAQ whose title matches exactly is opened; no match does nothing.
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
        // The footer moves on at once, without waiting for the rating to reach the server.
        view.handleCsatState(MessageMarker.START_NEW_CONVERSATION);
        view.showCsatSubmitted();
    }

    /** The footer's button opens the new-conversation form. */
    @Override
    public void onNewConversationClick() {
        ((FormActivity) host.requireActivity()).show(new NewConversationFragment());
    }

    // ChatView: the history presenter pages the user's previous conversations in above this one.

    /** Reaching the top of the list loads the previous conversations, while there are more. */
    public void onTopReached() {
        // Checked on the main thread; the load itself runs on the worker.
        if (history.canLoadMore()) {
            send(new Task() {
                @Override
                public void execute() {
                    history.startLoad();
                }
            });
        }
    }

    private void setHistoryState(final LoadingState state) {
        core.post(() -> {
            if (view != null) {
                view.setHistoryState(state);
            }
        });
    }

    @Override
    public void showStart() {
        setHistoryState(LoadingState.LOADING);
    }

    @Override
    public void showLoadError() {
        setHistoryState(LoadingState.ERROR);
    }

    @Override
    public void displayError(ErrorInfo error) {
        showLoadError();
    }

    @Override
    public void setLoading(boolean loading) {
        setHistoryState(loading ? LoadingState.LOADING : LoadingState.NONE);
    }

    /** The older conversations' messages go in at the top of the list; their changes show in their rows, as the others'. */
    @Override
    public void showEntries(List<Conversation> entries, boolean more) {
        // Reapplied so the conversations just paged in also report their changes here.
        history.applyDecorators(this);
        List<Message> older = new ArrayList<>();
        for (Conversation previous : entries) {
            for (Message message : previous.entries) {
                // Their messages get sender ids the same way as this conversation's.
                older.add(sender(message));
            }
        }
        timeline.replaceItems(older, false);
        setHistoryState(LoadingState.NONE);
    }

    /** The conversation's status changed: the footer follows it at once. */
    @Override
    public void refreshView() {
        core.post(() -> {
            if (view != null) {
                showCsatFooter();
            }
        });
    }

    @Override
    public void beginUpdate() {
    }

    @Override
    public void pageStarted() {
    }

    @Override
    public void pageEnded() {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    // QuaraToActions: the smart-intent sheet

    @Override
    public void showSheet(View root, int peekHeight) {
        // Kept so onHideRequested can remove it; added at full size over the window's content
        // frame.
        sheet = root;
        ((ViewGroup) content.getRootView().findViewById(android.R.id.content)).addView(root,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The text typed in the sheet is the conversation's first message; an empty one shows the input error. */
    @Override
    public void onSendRequested() {
        String text = controller.getInputText().trim();
        if (text.isEmpty()) {
            controller.showInputError();
        } else {
            sendIntent(text);
        }
    }

    /** Back to the topics, the sheet expanded. */
    @Override
    public void onExpandRequested() {
        controller.setQuaraToState(search(""));
    }

    /** A picked search hit sends its question. */
    @Override
    public void onSearchIntentSelected(SearchIntent searchIntent) {
        sendIntent(searchIntent.label);
    }

    /** A picked question is the conversation's first message. */
    @Override
    public void onLeafIntentSelected(LeafIntent leafIntent) {
        sendIntent(leafIntent.label);
    }

    @Override
    public void onRootIntentSelected(RootIntent rootIntent) {
        // A topic's page is its leaves, not searchable and with no hint.
        controller.setQuaraToState(new ExpandedStatus(rootIntent.label, null, false, new ArrayList<SmartIntent>(rootIntent.leaves)));
    }

    /** The sheet collapsed: it leaves the search for its first page. */
    @Override
    public void onSheetCollapsed() {
        if (controller.isNotRootState()) {
            controller.setQuaraToState(section);
        }
    }

    /** The sheet drawn up from its first page: the topics, or the search of what is typed. */
    @Override
    public void onSheetExpanded() {
        if (!controller.isNotRootState()) {
            controller.setQuaraToState(search(controller.getInputText()));
        }
    }

    @Override
    public void onHideRequested() {
        if (sheet != null) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
            sheet = null;
        }
    }

    /** What is typed searches the intents and can be sent; cleared, the search leaves for the topics. */
    @Override
    public void onQueryChanged(CharSequence query) {
        // The clear button counts raw length, spaces included; sending needs non-blank text.
        controller.setClearButtonVisible(query.length() > 0);
        controller.setSendButtonState(true, query.toString().trim().length() > 0);
        controller.hideErrorMessage();
        // Also runs on a blank query while a non-root page is shown, so clearing the text returns
        // to the topics.
        if (query.toString().trim().length() > 0 || controller.isNotRootState()) {
            controller.setQuaraToState(search(query.toString()));
        }
    }

    private void sendIntent(final String text) {
        // The sheet is dismissed on the main thread before the message goes to the worker.
        controller.onDismiss(true);
        send(new Task() {
            @Override
            public void execute() {
                manager.addUserTextMessage(conversation, text);
            }
        });
    }
}
