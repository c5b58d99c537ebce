/*
 * Manages conversations and their messages: it builds local user replies (text, option and form
 * answers, screenshots, attachments, resolution and reopen responses), adds them to
 * Conversation.entries and dataStore, and sends them to the server. Server failures such as an
 * archived conversation, an author mismatch or an expired reopen window become conversation status
 * changes. Server message lists are merged into local state by matching on key or on a stored
 * refers mapping; unmatched messages are initialized and appended. Every status change goes
 * through setConversationStatus, which runs handleStatusChange, saves the thread and notifies the
 * conversation's listener. Background work goes to sdk.execute, usually through executeSafely, and
 * the EntryRenderer methods at the end let history views load, expand and page conversations.
 */
package app.feed;

import util.CollectionFilter;
import util.CollectionUtils;
import util.FileHelper;
import util.Logger;
import util.ObservableList;
import util.Pair;
import util.ResultCallback;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.messaging.Conversation;
import app.net.AuthErrorInterceptor;
import app.net.CachingInterceptor;
import app.net.CsatExpiredInterceptor;
import app.net.FormPostRequest;
import app.net.FormPutRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;
import app.net.TimestampRetryInterceptor;
import app.platform.PlatformServices;
import app.store.MessageStore;
import messages.AdminActionCardMessage;
import messages.AgentRequestMessage;
import chat.messages.AttachmentMessage;
import messages.BotControlMessage;
import chat.messages.ConfirmationAcceptedMessage;
import chat.messages.ConfirmationRejectedMessage;
import chat.messages.FaqListMessage;
import messages.FormResponseMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.ImageLoader;
import chat.messages.Message;
import chat.messages.Author;
import chat.messages.MessageType;
import messages.OptionInputMessage;
import messages.OptionResponseMessage;
import messages.ReopenRequestMessage;
import messages.ReopenResponseMessage;
import messages.RequestedScreenshotMessage;
import chat.messages.ReviewRequestMessage;
import messages.ReviewResponseMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import chat.messages.SendState;
import messages.SendableMessage;
import chat.messages.QuaraToMessage;
import messages.TextInputMessage;
import chat.messages.TextMessage;
import messages.UnsupportedAdminMessage;
import messages.UnsupportedBotMessage;
import status.ConversationStatus;
import screenshot.ScreenshotInfo;
import reporting.ErrorReporter;
import core.Task;
import core.TaskRunner;
import cache.ResponseCache;
import errors.ApiException;
import errors.ErrorCode;
import errors.ErrorType;
import csat.CsatState;
import tracking.AnalyticsEventType;
import filters.FilterFactory;
import request.Session;
import dates.DateFormatter;
import task.Syncable;
import config.ChatConfig;
import rules.ConversationRules;
import helpers.HistoryHelper;
import forms.FormState;

/**
 * Mutates a Conversation and its entries, persists them through dataStore, and runs server calls
 * either on the calling thread or through sdk.execute. The public fields are set once, in the
 * constructor.
 */
public class ConversationManager implements EntryRenderer {

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "Helpshift_ConvManager";

    public PlatformServices context;
    public TaskRunner sdk;
    public Syncable user;
    public MessageStore dataStore;
    public ChatConfig settings;

    public ConversationManager(final PlatformServices context, final TaskRunner sdk, final Syncable user) {
        this.context = context;
        this.sdk = sdk;
        this.user = user;
        // Taken from the platform's event cache, so every dataStore read and write here targets
        // that store; resetPersistentState is the one method that clears sdk.getDataStore()
        // instead.
        dataStore = context.getEventCache();
        // Read once here, so later config changes reach this manager only if the object returned
        // by getConfig reflects them.
        settings = sdk.getConfig();
    }

    // Message handlers

    public void submitActionCard(final Conversation conversation, final FaqListMessage message, final String faqId, final String actionName) {
        // Runs in the background through executeSafely, so a NON_RETRIABLE or
        // USER_PRE_CONDITION_FAILED error from the selection call is dropped without being
        // reported.
        executeSafely(new Task() {
            @Override
            public void execute() {
                message.recordFaqSelection(conversation, user, faqId, actionName);
            }
        });
    }

    /**
     * Only these four types carry the flag; any other message passes through unchanged. Option and
     * form responses are TextMessage subclasses, since they are passed to sendUserMessage, so they
     * take the first branch.
     */
    public final void setMessageFlag(final Message message, final boolean unsent) {
        if (message instanceof TextMessage) {
            ((TextMessage) message).setUnsent(unsent);
        } else if (message instanceof RequestedScreenshotMessage) {
            ((RequestedScreenshotMessage) message).setUnsent(unsent);
        } else if (message instanceof ScreenshotAttachmentMessage) {
            ((ScreenshotAttachmentMessage) message).setUnsent(unsent);
        } else if (message instanceof GenericAttachmentMessage) {
            ((GenericAttachmentMessage) message).setUnsent(unsent);
        }
    }

    public void sendDeferredMessage(final Conversation conversation, final ReviewRequestMessage message) {
        // The response is built on the calling thread; a null result means there is nothing to
        // submit, and no background task is queued.
        final ReviewResponseMessage response = message.createResponse(sdk, context);
        if (response == null)
            return;

        executeSafely(new Task() {
            @Override
            public void execute() {
                try {
                    response.send(user, conversation);
                    // onSubmitted runs only after send returns, so the request is never marked
                    // submitted when the send fails.
                    message.onSubmitted(context);
                } catch (final ApiException e) {
                    // An archived conversation ends the task quietly: the status changes, the
                    // exception is swallowed and the request is not flagged unsent.
                    if (e.errorCode == ErrorType.CONVERSATION_ARCHIVED) {
                        setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                        return;
                    }
                    // Any other error flags the request unsent and rethrows, so executeSafely can
                    // drop or report it.
                    message.setUnsent(true);
                    throw e;
                }
            }
        });
    }

    /**
     * Matches each server message against local ones, updates matches in place and appends the
     * rest. It records updated and added messages in the receipt and writes the conversation and
     * receipt to the store once at the end.
     */
    public void mergeMessages(final Conversation conversation, final boolean sortEntries, final List<Message> messages, ReadReceipt data) {
        // A null receipt is replaced so the later adds to updated, added and matchedIds always
        // have a target; the caller does not see the replacement.
        if (data == null) {
            data = new ReadReceipt();
        }

        final Map<String, Message> keyMap = new HashMap<String, Message>();
        final Map<String, Message> refersMap = new HashMap<String, Message>();
        // Fills both lookup maps from the store's messages, with live entries substituted by
        // serverId, so updates below change the objects the UI holds.
        indexExistingMessages(conversation, keyMap, refersMap);

        final List<Message> newMessages = new ArrayList<Message>();
        final List<Message> redactedMessages = new ArrayList<Message>();
        for (final Message apiMessage : messages) {
            // Key match wins over refers match; only refers matches are recorded in
            // data.matchedIds.
            final Message localMessage = findMatchingMessage(apiMessage, keyMap, refersMap, data);
            if (localMessage != null) {
                // Text and attachment types take applyUpdate and are marked sent. Other
                // attachments and action cards take mergeFrom. The instanceof order matters if the
                // screenshot and generic types extend AttachmentMessage, because the more specific
                // branch must come first.
                if (localMessage instanceof TextMessage) {
                    localMessage.applyUpdate(apiMessage);
                    ((TextMessage) localMessage).setSendState(SendState.SENT);
                } else if (localMessage instanceof ScreenshotAttachmentMessage) {
                    localMessage.applyUpdate(apiMessage);
                    ((ScreenshotAttachmentMessage) localMessage).setSendState(SendState.SENT);
                    // A match whose deferred flag is set after the update has its local file
                    // deleted below.
                    if (localMessage.deferred) {
                        redactedMessages.add(localMessage);
                    }
                } else if (localMessage instanceof GenericAttachmentMessage) {
                    localMessage.applyUpdate(apiMessage);
                    ((GenericAttachmentMessage) localMessage).setSendState(GenericAttachmentMessage.UploadState.SENT);
                    if (localMessage.deferred) {
                        redactedMessages.add(localMessage);
                    }
                } else if (localMessage instanceof AttachmentMessage || localMessage instanceof AdminActionCardMessage) {
                    localMessage.mergeFrom(apiMessage);
                    if (localMessage.deferred)
                        redactedMessages.add(localMessage);
                } else {
                    localMessage.mergeFrom(apiMessage);
                }

                data.updated.add(localMessage);
            } else {
                newMessages.add(apiMessage);
            }
        }

        // Deletion is scheduled even when no new messages arrive, because matched messages alone
        // can fill this list.
        deleteRedactedFiles(redactedMessages);

        // With no new messages the method returns before updateStates, so matched messages are
        // changed only in memory and the receipt's updated list is not written here.
        if (CollectionUtils.isEmpty(newMessages))
            return;

        for (final Message message : newMessages) {
            // New server messages need the runtime references before they can be used; the
            // conversation id is set so later saves attach them to this conversation.
            message.initialize(sdk, context);
            message.conversationId = conversation.id;

            if (message instanceof TextMessage) {
                ((TextMessage) message).setSendState(SendState.SENT);
            } else if (message instanceof ScreenshotAttachmentMessage) {
                ((ScreenshotAttachmentMessage) message).setSendState(SendState.SENT);
            } else if (message instanceof GenericAttachmentMessage) {
                ((GenericAttachmentMessage) message).setSendState(GenericAttachmentMessage.UploadState.SENT);
            }

            // The conversation observes each added message, which is how later changes to the
            // message reach it.
            message.addObserver(conversation);
        }

        // Only the new batch is sorted, and it is appended after existing entries, so the combined
        // list is ordered only when the batch is newer than what is already there.
        if (sortEntries) {
            HistoryHelper.sortMessages(newMessages);
            // The newest bot control message in the batch decides; without one the current
            // botStarted value is kept.
            conversation.botStarted = isBotStarted(newMessages, conversation.botStarted);
            conversation.entries.addAll(newMessages);

            for (final Message m : newMessages) {
                if (m instanceof ImageAttachmentMessage) {
                    ((ImageAttachmentMessage) m).restore(context);
                }

                if (m instanceof AdminActionCardMessage) {
                    ((AdminActionCardMessage) m).restore(context);
                }

                // Records unhandled reopen requests and marks a referred request handled when its
                // response arrives; the unsorted branch skips this along with image and card
                // restore.
                cacheRedactedMessage(conversation, m);
            }
        } else {
            conversation.entries.addAll(newMessages);
        }

        data.added.addAll(newMessages);
        // The merged messages are kept with their conversation.
        dataStore.updateStates(Collections.singletonList(conversation), Collections.singletonMap(conversation.id, data));
        // Each new unsupported admin input message gets an automatic bot-cancel reply.
        sendUnsupportedMessage(conversation, newMessages);
    }

    public void refreshConversation(final Conversation conversation) {
        // Uses sdk.execute directly rather than executeSafely, so an exception from these steps is
        // neither filtered nor reported here.
        sdk.execute(new Task() {
            @Override
            public void execute() {
                // Clears stored option selections first, then sets the conversation flag, so a
                // refreshed conversation shows no stale choices.
                clearOptionInputs(conversation);
                markConversationStarted(conversation);

            }
        });
    }

    public void updateMessageState(final Message message, final boolean sendable) {
        setMessageFlag(message, sendable);
        // Screenshots also restore their local state after the flag changes; other types only get
        // the flag.
        if (message instanceof ScreenshotAttachmentMessage) {
            ((ScreenshotAttachmentMessage) message).restore(context);
        }
    }

    public void updateLastMessageTime(final Conversation conversation) {
        // Wall-clock time is set in memory only; setLastUpdate is the variant that also writes the
        // time to the store.
        conversation.updatedAt = System.currentTimeMillis();
        trackMessageAdded(conversation);
    }

    public void setMessagesFlag(final Conversation conversation, final boolean allow) {
        // Applies one flag to every entry, with no type filtering beyond setMessageFlag's own.
        for (final Message message : conversation.entries) {
            setMessageFlag(message, allow);
        }
    }

    /**
     * Scans from newest to oldest and returns a result only on reaching a bot_ended event. With
     * [bot_started, bot_ended] it meets bot_ended first and returns false. With [bot_ended,
     * bot_started] it sets the flag at bot_started, then returns true at bot_ended. With no
     * bot_ended in the list it returns false.
     */
    public boolean isBotRunning(final Collection<? extends Message> messages) {
        if (messages == null || messages.size() == 0) {
            return false;
        }

        // Copied into a list for indexed backward access, since a Collection has no get.
        final List<? extends Message> allMessages = new ArrayList<Message>(messages);
        boolean botStarted = false;
        for (int i = allMessages.size() - 1; i >= 0; i--) {
            final Message m = allMessages.get(i);
            if (MessageType.ADMIN_BOT_CONTROL == m.type) {
                // The cast relies on every ADMIN_BOT_CONTROL message being a BotControlMessage.
                final String botEvent = ((BotControlMessage) m).botEvent;
                if ("bot_ended".equals(botEvent)) {
                    return botStarted;
                }
                if ("bot_started".equals(botEvent)) {
                    botStarted = true;
                }
            }
        }
        return false;
    }

    public void refreshMessageFlags(final Conversation conversation) {
        // One value, computed from conversation state, becomes the unsent flag of every entry.
        final boolean allowSending = isCsatNeeded(conversation);
        for (final Message message : conversation.entries) {
            updateMessageState(message, allowSending);
        }
    }

    public void handleResolutionRequest(final Conversation conversation) {
        // Acts only when a resolution was requested and the auto-accept setting is off, in which
        // case the solution is accepted on the user's behalf.
        if (conversation.resolution == ConversationStatus.RESOLUTION_REQUESTED
                && !settings.isAutoAcceptEnabled()) {
            handleResolutionResponse(conversation, true);
        }
    }

    // Conversation handlers

    public void updateSurveyFields(final Conversation conversation, final String ownerId, final List<String> tags, final String groupId) {
        conversation.ownerId = ownerId;
        conversation.tags = tags;
        conversation.groupId = groupId;
        // The owner, tags and group are written to the thread immediately.
        dataStore.saveThread(conversation);
    }

    public void processMessages(final Conversation conversation, final List<Message> messages, boolean allowSending) {
        // Prepares messages already held by the caller: runtime setup, the given flag and reopen
        // bookkeeping. Nothing is saved here.
        for (final Message message : messages) {
            message.initialize(sdk, context);
            updateMessageState(message, allowSending);
            cacheRedactedMessage(conversation, message);
        }
    }

    public void updateResolutionStatus(final Conversation conversation) {
        // Acts only while a resolution is requested and there is at least one entry.
        if (conversation.resolution != ConversationStatus.RESOLUTION_REQUESTED || conversation.entries == null || conversation.entries.size() <= 0) {
            return;
        }

        Message resolutionMessage = null;
        // Walks back past agent request and reopen request messages and stops at the first other
        // message. If every entry is one of those two types, the loop ends on entries[0] and
        // neither branch below matches.
        for (int i = conversation.entries.size() - 1; i >= 0; i--) {
            resolutionMessage = conversation.entries.get(i);
            if (!(resolutionMessage instanceof AgentRequestMessage)) {
                if (!(resolutionMessage instanceof ReopenRequestMessage)) {
                    break;
                }
            }
        }

        // The newest other message decides: an accepted or rejected confirmation updates the
        // resolution in memory, and nothing is saved.
        if (resolutionMessage instanceof ConfirmationAcceptedMessage) {
            conversation.resolution = ConversationStatus.RESOLUTION_ACCEPTED;
        } else if (resolutionMessage instanceof ConfirmationRejectedMessage) {
            conversation.resolution = ConversationStatus.RESOLUTION_REJECTED;
        }
    }

    public void loadConversationMessages(Conversation conversation, boolean sortEntries) {
        // Entries are sorted in both modes before any bot or pending-input check reads their
        // order.
        HistoryHelper.sortMessages(conversation.entries);
        if (sortEntries) {
            // botStarted is set before the loop, so isCsatNeeded gives the same answer for every
            // message in it.
            conversation.botStarted = isBotStarted(conversation.entries, false);
            for (final Message message : conversation.entries) {
                message.initialize(sdk, context);
                if (message instanceof ImageAttachmentMessage) {
                    ((ImageAttachmentMessage) message).restore(context);
                }

                if (message instanceof AdminActionCardMessage) {
                    ((AdminActionCardMessage) message).restore(context);
                }

                // Reopen requests are cached only in this full mode; the other mode skips that
                // step.
                updateMessageState(message, isCsatNeeded(conversation));
                cacheRedactedMessage(conversation, message);
            }

            // In an open conversation whose last entry is a user reply to an admin input, that
            // reply is flagged unsent when a bot is running and no admin input is still waiting.
            // The cast assumes both reply types are TextMessage.
            if (conversation.entries.size() > 0 && conversation.isOpen()) {
                final Message lastmessage = conversation.entries.get(conversation.entries.size() - 1);
                if (lastmessage.type == MessageType.USER_RESP_FOR_OPTION_INPUT
                    || lastmessage.type == MessageType.USER_RESP_FOR_TEXT_INPUT) {
                    Message pendingOptionInputMessage = findPendingOption(conversation);
                    if (conversation.botStarted && pendingOptionInputMessage == null) {
                        ((TextMessage) lastmessage).setUnsent(true);
                    }
                }
            }
        } else {
            for (final Message message : conversation.entries) {
                message.initialize(sdk, context);
                if (message instanceof ImageAttachmentMessage) {
                    ((ImageAttachmentMessage) message).restore(context);
                }

                if (message instanceof AdminActionCardMessage) {
                    ((AdminActionCardMessage) message).restore(context);
                }

                // The light mode used for collapsed history leaves every message's flag false and
                // does not touch botStarted.
                updateMessageState(message, false);
            }
        }
    }

    public boolean hasMissingIds(Conversation conversation) {
        // Returns true when either name or tag is non-empty, and false only when both are empty.
        return !StringUtils.isEmpty(conversation.name) || !StringUtils.isEmpty(conversation.tag);
    }

    public void expireCsatSurvey(final Conversation conversation) {
        // The guard makes the call idempotent, so the timer-expired event fires once per
        // transition.
        if (conversation.state == CsatState.EXPIRED) {
            return;
        }

        setCsatState(conversation, CsatState.EXPIRED);
        trackCsatTimerExpired(conversation);
    }

    public void handleResolutionResponse(final Conversation conversation, final boolean isAccepted) {
        // One timestamp is taken and shared by the message built in either branch.
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis = nowTime.second;

        if (isAccepted) {
            // On acceptance the confirmation message is created and queued first, then the status
            // moves to accepted.
            acceptSolution(conversation);
            setConversationStatus(conversation, ConversationStatus.RESOLUTION_ACCEPTED);
        } else {
            // The rejection message is authored as SYSTEM, while the acceptance in acceptSolution
            // is authored as LOCAL_USER.
            Author author = new Author("mobile", "", Author.AuthorType.SYSTEM);
            final ConfirmationRejectedMessage message = new ConfirmationRejectedMessage("Did not accept the solution", createdAt, createdAtMillis, author, 1);
            message.conversationId = conversation.id;
            // Saved to the store and shown only if sendable, before the background send starts.
            addAndPersistMessage(conversation, message);

            // An archived error switches status and a reopen-expired error expires the resolution,
            // each without reporting; other errors go back to executeSafely.
            executeSafely(new Task() {
                @Override
                public void execute() {
                    try {
                        message.send(user, conversation);
                    } catch(final ApiException ex) {
                        final ErrorCode errorCode = ex.errorCode;
                        if (errorCode == ErrorType.CONVERSATION_ARCHIVED) {
                            setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                            return;
                        }

                        if (errorCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                            expireResolution(conversation);
                            return;
                        }

                        throw ex;
                    }
                }
            });

            // The status changes right away, not after the send. If the background send later
            // reports archived or reopen-expired, that later change replaces this one.
            setConversationStatus(conversation, ConversationStatus.RESOLUTION_REJECTED);
            final Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("id", conversation.name);
            if (StringUtils.isNotEmpty(conversation.description)) {
                properties.put("acid", conversation.description);
            }
            sdk.getAnalytics().addEventWithParams(AnalyticsEventType.RESOLUTION_REJECTED, properties);

            sdk.getCsatTracker().log("User rejected the solution");
        }
    }

    public void expireResolution(final Conversation conversation) {
        // Idempotent: an already expired resolution causes no second event or refresh.
        if (conversation.resolution == ConversationStatus.RESOLUTION_EXPIRED) {
            return;
        }
        setConversationStatus(conversation, ConversationStatus.RESOLUTION_EXPIRED);
        trackReopenTimerExpired(conversation);
        refreshConversation(conversation);
    }

    public void markAdminMessagesRead(final Conversation conversation) {
        // Reads the store's current message list rather than entries; messages already at
        // readStatus 1 are skipped.
        final List<Message> entries = dataStore.observeMessages(conversation.id).getValue();
        final Set<Long> messageIds = new HashSet<Long>();
        for (final Message m : entries) {
            if (m.readStatus == 1) {
                continue;
            }

            // Only admin-side message types are marked read here; user messages and bot control
            // messages fall to default.
            switch (m.type) {
                case ADMIN_TEXT:
                case ADMIN_TEXT_WITH_TEXT_INPUT:
                case ADMIN_TEXT_WITH_OPTION_INPUT:
                case FAQ_LIST:
                case FAQ_LIST_WITH_OPTION_INPUT:
                case ADMIN_ATTACHMENT:
                case ADMIN_IMAGE_ATTACHMENT:
                case REQUEST_FOR_REOPEN:
                case REQUESTED_SCREENSHOT:
                case REQUESTED_APP_REVIEW:
                case ADMIN_ACTION_CARD:
                    messageIds.add(m.serverId);
                    break;
                default:
                    break;
            }
        }

        if (messageIds.size() == 0)
            return;

        // The collected ids are then matched against conversation.entries, so an id with no live
        // entry is ignored.
        markMessagesReadWithIds(conversation, messageIds);
    }

    /**
     * Sends one read receipt for a batch. The batch's readAt and checksum come from its first
     * message, so callers must group messages by readAt, as sendPendingMessages does.
     */
    public final void markMessagesRead(final Conversation conversation, final List<Message> messages) {
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }

        final String readAt = messages.get(0).readAt;
        final String messageChecksum = messages.get(0).checksum;

        final Map<String, String> params = RequestParams.userParams(user);
        params.put("read_at", readAt);
        params.put("mc", messageChecksum);
        params.put("md_state", "read");

        final String messagesUrl = getMessagesUrl(conversation);
        try {
            final FormPutRequest requestHandler = new FormPutRequest(messagesUrl, sdk, context);
            // Outermost first: status code check, auth handling, timestamp retry, non-retriable
            // mapping, then the PUT.
            new StatusCodeInterceptor(
                    new AuthErrorInterceptor(
                            new TimestampRetryInterceptor(
                                    new NonRetriableInterceptor(
                                            requestHandler), context))).intercept(new Session(params));
        } catch(final ApiException e) {
            // Auth errors are passed to the auth handler and a NON_RETRIABLE error is dropped; in
            // both cases the messages are still marked read below. Any other error is rethrown
            // before marking, so read stays false.
            if (e.errorCode == ErrorType.INVALID_AUTH_TOKEN || e.errorCode == ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
                sdk.getAuthHandler().handleError(user, e.errorCode);
            } else if (e.errorCode != ErrorType.NON_RETRIABLE) {
                throw e;
            }
        }

        // read is the local marker that the receipt has reached the server; sendPendingMessages
        // retries messages whose readAt is set but read is false.
        for (final Message message : messages) {
            message.read = true;
        }
        dataStore.insertMessages(messages);
    }

    public final void markMessagesReadWithIds(final Conversation conversation, final Set<Long> messageIds) {
        // One readAt string is used for the whole batch, which lets markMessagesRead send them in
        // a single request.
        final String readAt = DateFormatter.now(context).first;

        final Map<Long, Message> messageMap = new HashMap<Long, Message>();
        final List<Message> liveEntries = new ArrayList<Message>();

        // Messages without a serverId are left out of the map, so they can never be marked here.
        for (final Message message : conversation.entries) {
            if (message.serverId != null) {
                messageMap.put(message.serverId, message);
            }
        }

        for (final Long id : messageIds) {
            final Message message = messageMap.get(id);
            if (message == null) {
                continue;
            }

            // readStatus 1 keeps these messages out of later markAdminMessagesRead passes, and the
            // conversation's channel becomes the checksum sent with the receipt.
            message.readAt = readAt;
            message.readStatus = 1;
            message.checksum = conversation.channel;
            liveEntries.add(message);
        }

        if (CollectionUtils.isEmpty(liveEntries)) {
            return;
        }

        // Saved before the network call, so readAt survives a failed request and
        // sendPendingMessages can retry it later.
        dataStore.insertMessages(liveEntries);
        markMessagesRead(conversation, liveEntries);
    }

    // Local DB/cache updates

    public void copyConversationState(final Conversation local, final Conversation remote, final boolean sortMessages, final ReadReceipt data) {
        // A server RESOLUTION_REQUESTED does not overwrite a local rejected, accepted or expired
        // response. For example, a local RESOLUTION_REJECTED stays rejected after this sync.
        ConversationStatus resolution = remote.resolution;
        final ConversationStatus localResolution = local.resolution;
        switch (resolution) {
            case RESOLUTION_REQUESTED:
                if (localResolution == ConversationStatus.RESOLUTION_REJECTED ||
                        localResolution == ConversationStatus.RESOLUTION_ACCEPTED ||
                        localResolution == ConversationStatus.RESOLUTION_EXPIRED) {
                    resolution = localResolution;
                }
                break;
            default:
                break;
        }

        // A null channel from the server keeps the local one; every other field below is
        // overwritten even when the server's value is null.
        if (remote.channel != null) {
            local.channel = remote.channel;
        }
        local.name = remote.name;
        local.tag = remote.tag;
        local.kind = remote.kind;
        local.source = remote.source;
        local.provider = remote.provider;
        local.title = remote.title;
        local.timestamp = remote.getTimestamp();
        local.enabled = remote.enabled;
        local.startTime = remote.startTime;
        local.endTime = remote.endTime;
        local.region = remote.region;
        local.resolution = resolution;
        // A synced CSAT submission from the server wins. Otherwise the local state becomes EXPIRED
        // only when the rules say its window has passed, and in every other case the local state
        // is kept.
        if (remote.state == CsatState.SUBMITTED_SYNCED) {
            local.state = remote.state;
        } else if (ConversationRules.isCsatExpired(context, local)) {
            local.state = CsatState.EXPIRED;
        }

        // Messages are merged last, after all conversation fields are copied.
        mergeMessages(local, sortMessages, remote.entries, data);
    }

    public void mergeConversationState(final Conversation local, final Conversation remote, final boolean sortMessages, final ReadReceipt data) {
        // Unlike copyConversationState, a server RESOLUTION_REQUESTED is stored as
        // RESOLUTION_ACCEPTED. Enabled, start and end times and CSAT state are not copied.
        ConversationStatus resolution = remote.resolution;
        switch (resolution) {
            case COMPLETED_ISSUE_CREATED:
                resolution = ConversationStatus.COMPLETED_ISSUE_CREATED;
                local.name = remote.name;
                break;
            case RESOLUTION_REQUESTED:
                resolution = ConversationStatus.RESOLUTION_ACCEPTED;
                break;
            default:
                break;
        }

        if (remote.channel != null) {
            local.channel = remote.channel;
        }
        local.tag = remote.tag;
        local.name = remote.name;
        local.kind = remote.kind;
        local.source = remote.source;
        local.provider = remote.provider;
        local.title = remote.title;
        local.timestamp = remote.getTimestamp();
        local.region = remote.region;
        local.resolution = resolution;
        // Merges the server's messages after the fields are copied, as copyConversationState does.
        mergeMessages(local, sortMessages, remote.entries, data);
    }

    /**
     * Builds the lookup maps used by findMatchingMessage. keyMap holds messages by their non-empty
     * key. referMap holds them by the refers value stored for their serverId in session config.
     */
    public final void indexExistingMessages(final Conversation conversation, final Map<String, Message> keyMap, final Map<String, Message> referMap) {
        final List<Message> messages = new ArrayList<Message>();

        final List<Message> dbMessages = dataStore.observeMessages(conversation.id).getValue();
        final Map<Long, Message> entriesMap = new HashMap<Long, Message>();
        for (final Message message : conversation.entries) {
            if (message.serverId != null) {
                entriesMap.put(message.serverId, message);
            }
        }

        // Walks the store's list, but uses the live entry when one shares the serverId, so matches
        // found later change what the UI holds. Entries missing from the store are not indexed.
        for (final Message message : dbMessages) {
            final Message cachedMessage = entriesMap.get(message.serverId);
            if (cachedMessage == null) {
                messages.add(message);
            } else {
                messages.add(cachedMessage);
            }
        }

        // The map is keyed by serverId as a string. For example, a stored pair "42" to "abc" lets
        // an API message whose refers is "abc" match local message 42.
        final Map<String, String> messageKeys = getMessageKeys(conversation);
        for (final Message message : messages) {
            if (!StringUtils.isEmpty(message.key)) {
                keyMap.put(message.key, message);
            }

            // refers property ties API response to local DB state
            if (message.serverId != null) {
                String messageId = String.valueOf(message.serverId);
                if (messageKeys != null && messageKeys.containsKey(messageId)) {
                    referMap.put(messageKeys.get(messageId), message);
                }
            }
        }
    }

    /**
     * Runs after the resolution has already been changed, from setConversationStatus.
     */
    public void handleStatusChange(final Conversation conversation) {
        switch (conversation.resolution) {
            case RESOLUTION_ACCEPTED:
            case REJECTED: {
                refreshConversation(conversation);
                break;
            }
            case ARCHIVED: {
                // On archive, the store's text messages that have no key are collected. Their
                // bodies are joined with a newline after each one, so "hi" and "bye" give
                // "hi\nbye\n". The result is saved in the user cache under the user id.
                final List<TextMessage> deferredMessages = new ArrayList<TextMessage>();
                final List<Message> entries = dataStore.observeMessages(conversation.id).getValue();

                for (final Message message : entries) {
                    if (message instanceof TextMessage && message.key == null) {
                        deferredMessages.add((TextMessage) message);
                    }
                }

                final StringBuilder cachedText = new StringBuilder();
                for (final TextMessage message : deferredMessages) {
                    cachedText.append(message.body);
                    cachedText.append("\n");
                }

                context.getUserCache().saveText(user.getUserId(), cachedText.toString());
                refreshConversation(conversation);
                break;
            }
            default:
                break;
        }

        // Runs for every status, including those with no case above, so the unsent flags always
        // follow the new status.
        refreshMessageFlags(conversation);
    }

    // Message actions

    public void sendMessageByType(final Conversation conversation, final Message message) {
        // Dispatches on type and sends on the calling thread; other message types are ignored.
        if (message instanceof TextMessage) {
            sendUserMessage(conversation, (TextMessage) message);
        } else if (message instanceof ScreenshotAttachmentMessage) {
            sendScreenshotMessage(conversation, (ScreenshotAttachmentMessage) message, false);
        } else if (message instanceof GenericAttachmentMessage) {
            sendAttachmentMessage(conversation, (GenericAttachmentMessage) message);
        }
    }

    /**
     * Blocking resend pass. It sends every ready sendable message, then read receipts grouped by
     * readAt, then pending FAQ suggestion reads. It stops early if the conversation becomes
     * inactive while sending.
     */
    public void sendPendingMessages(final Conversation conversation, final boolean optimisticUpdate) {
        final List<Message> messages = dataStore.observeMessages(conversation.id).getValue();
        final List<SendableMessage> newEntries = new ArrayList<SendableMessage>();
        final List<Message> readMessages = new ArrayList<Message>();
        final Map<String, ReviewRequestMessage> requestMap = new HashMap<String, ReviewRequestMessage>();
        final List<FaqListMessage> suggestions = new ArrayList<FaqListMessage>();

        for (final Message message : messages) {
            message.initialize(sdk, context);

            if (message instanceof SendableMessage) {
                SendableMessage m = (SendableMessage) message;
                // Checked once here to choose candidates, and again before each send, because an
                // earlier send in this loop can archive the conversation or expire the resolution.
                if (shouldSendMessage(conversation, m)) {
                    newEntries.add(m);
                }
            }

            if (!StringUtils.isEmpty(message.readAt) && !message.read) {
                readMessages.add(message);
            }

            if (message instanceof ReviewRequestMessage) {
                requestMap.put(message.key, (ReviewRequestMessage) message);
            }

            if (message instanceof FaqListMessage) {
                FaqListMessage m = (FaqListMessage) message;
                if (m.isReadPending()) {
                    suggestions.add(m);
                }
            }
        }

        for (final SendableMessage m : newEntries) {
            // Returns from the whole method, so read receipts and suggestion reads are also
            // skipped once the conversation becomes inactive.
            if (!isConversationActive(conversation)) {
                return;
            }

            if (!shouldSendMessage(conversation, m)) {
                continue;
            }

            try {
                m.send(user, conversation);
                if (m instanceof ReviewResponseMessage) {
                    final List<Message> updatedEntries = new ArrayList<Message>();
                    final ReviewResponseMessage response = (ReviewResponseMessage) m;
                    final String requestKey = response.targetKey;
                    // A review response finds its request through targetKey, and the request is
                    // marked submitted only after the response's send succeeds.
                    if (requestMap.containsKey(requestKey)) {
                        final ReviewRequestMessage requestMessage = requestMap.get(requestKey);
                        requestMessage.onSubmitted(context);
                        updatedEntries.add(requestMessage);
                    }

                    // With an optimistic update, the response is added to entries and then merged
                    // together with the request, so both are written to the store by
                    // mergeMessages.
                    if (optimisticUpdate) {
                        updatedEntries.add(m);
                        addMessageIfPersistable(conversation, response);
                        mergeMessages(conversation, true, updatedEntries, null);
                    }
                }
            } catch (final ApiException e) {
                final ErrorCode errCode = e.errorCode;
                // Known codes become status changes and the loop goes on to the next message. A
                // NON_RETRIABLE error is skipped, and any other error aborts the pass.
                if (errCode == ErrorType.CONVERSATION_ARCHIVED) {
                    setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                } else if (errCode == ErrorType.USER_PRE_CONDITION_FAILED) {
                    setConversationStatus(conversation, ConversationStatus.AUTHOR_MISMATCH);
                } else if (errCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                    expireResolution(conversation);
                } else if (errCode != ErrorType.NON_RETRIABLE) {
                    throw e;
                }
            }
        }

        final Map<String, List<Message>> readMap = new HashMap<String, List<Message>>();
        for (final Message message : readMessages) {
            final String readAt = message.readAt;
            List<Message> readAtList = readMap.get(readAt);
            // Groups messages by their readAt string, so each distinct readAt becomes one
            // markMessagesRead call.
            if (readAtList == null) {
                readAtList = new ArrayList<Message>();
            }

            readAtList.add(message);
            readMap.put(readAt, readAtList);
        }

        for (final String readAt : readMap.keySet()) {
            try {
                markMessagesRead(conversation, readMap.get(readAt));
            } catch (final ApiException e) {
                // A NON_RETRIABLE error leaves that group to markMessagesRead's own handling; any
                // other error aborts the remaining groups.
                if (e.errorCode != ErrorType.NON_RETRIABLE) {
                    throw e;
                }
            }
        }

        for (final FaqListMessage message : suggestions) {
            message.sendSuggestionRead(conversation, user);
        }
    }

    public void addUserMessage(final Conversation conversation, final ScreenshotInfo screenshot, final String requestedScreenshotId) {
        // Type 1 becomes a screenshot message; any other type value becomes a generic attachment.
        if (1 == screenshot.type) {
            addScreenshotMessage(conversation, screenshot, requestedScreenshotId);
        } else {
            addUserAttachment(conversation, screenshot);
        }
    }

    public final void sendAttachmentMessage(final Conversation conversation, final GenericAttachmentMessage message) {
        // The send reports back through callbacks rather than by throwing. Errors other than the
        // two mapped codes are ignored here.
        message.send(user, conversation, new ResultCallback<Void, ApiException>() {
            @Override
            public void onError(final ApiException e) {
                final ErrorCode errCode = e.errorCode;
                if (errCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                    expireResolution(conversation);
                } else if (errCode == ErrorType.CONVERSATION_ARCHIVED) {
                    setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                }
            }

            @Override
            public void onSuccess(final Void data) {
                // A successful send after the user rejected a resolution moves the conversation
                // back to waiting for an agent.
                if (conversation.resolution == ConversationStatus.RESOLUTION_REJECTED) {
                    setConversationStatus(conversation, ConversationStatus.WAITING_FOR_AGENT);
                }
            }
        });
    }

    // Analytics events

    public void trackCsatTimerExpired(final Conversation conversation) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        // Uses the issue id, where the resolution events below use conversation.name.
        properties.put("type", "csat");
        properties.put("id", conversation.getIssueId());
        sdk.getAnalytics().addEventWithParams(AnalyticsEventType.TIMER_EXPIRED, properties);
    }

    // Survey handlers

    public void setCsatRating(final Conversation conversation, int rating, String feedback) {
        // Clamps the rating to 0 to 5, so 7 becomes 5 and -2 becomes 0.
        if (rating > 5) {
            rating = 5;
        } else if (rating < 0) {
            rating = 0;
        }

        conversation.priority = rating;
        // Trims the feedback; null feedback stays null.
        conversation.code = feedback != null ? feedback.trim() : feedback;
        // The state is saved as not synced before the network call, so an unsent rating survives
        // if the submission fails.
        setCsatState(conversation, CsatState.SUBMITTED_NOT_SYNCED);
        executeSafely(new Task() {
            @Override
            public void execute() {
                submitCsatSurvey(conversation);
            }
        });

        // The tracker gets the rating at once, whatever the background submission later returns.
        sdk.getCsatTracker().submitRating(conversation.priority, conversation.code);
    }

    public void submitCsatSurvey(final Conversation conversation) {
        // An expired survey is marked expired without any request.
        if (ConversationRules.isCsatExpired(context, conversation)) {
            expireCsatSurvey(conversation);
            return;
        }

        // Example path for name "abc": "/issues/abc/customer-survey/".
        final String urlPath = "/issues/" + conversation.name + "/customer-survey/";
        final Map<String, String> params = RequestParams.userParams(user);
        params.put("rating", String.valueOf(conversation.priority));
        params.put("feedback", conversation.code);

        CsatState destinationState = null; // null represents errors that need to be retried
        final FormPostRequest csatHandler = new FormPostRequest(urlPath, sdk, context);
        // Outermost to innermost: auth handling, timestamp retry, non-retriable mapping,
        // CSAT-expiry mapping, then the cached POST keyed by the URL path and conversation name.
        final Interceptor requestChain = new AuthErrorInterceptor(
                new TimestampRetryInterceptor(
                        new NonRetriableInterceptor(
                                new CsatExpiredInterceptor(
                                        new CachingInterceptor(csatHandler, context, new ResponseCache(), urlPath, conversation.name),
                                        context)),
                        context));
        try {
            requestChain.intercept(new Session(params));
            destinationState = CsatState.SUBMITTED_SYNCED;
        } catch (final ApiException e) {
            final ErrorCode errCode = e.errorCode;
            // The return inside catch suppresses the exception, and the finally block still saves
            // EXPIRED.
            if (errCode == ErrorType.CSAT_EXPIRED) {
                destinationState = CsatState.EXPIRED;
                trackCsatTimerExpired(conversation);
                return;
            } else if (errCode == ErrorType.INVALID_AUTH_TOKEN || errCode == ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
                sdk.getAuthHandler().handleError(user, e.errorCode);
            } else if (errCode == ErrorType.NON_RETRIABLE) {
                // A NON_RETRIABLE error is recorded as synced so the survey is not retried, and it
                // is still rethrown for the caller to handle.
                destinationState = CsatState.SUBMITTED_SYNCED;
            }

            throw e;
        } finally {
            // Null means the submission should be retried later, so the saved state is left as is.
            if (destinationState != null) {
                setCsatState(conversation, destinationState);
            }
        }
    }

    /**
     * Saves the acceptance message to the store but does not add it to entries, unlike the
     * rejection path in handleResolutionResponse. It then sends it in the background and logs an
     * analytics event.
     */
    public void acceptSolution(final Conversation conversation) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final ConfirmationAcceptedMessage message = new ConfirmationAcceptedMessage("Accepted the solution", createdAt, createdAtMillis, author, 1);
        message.initialize(sdk, context);
        message.conversationId = conversation.id;
        dataStore.saveMessage(message);

        executeSafely(new Task() {
            @Override
            public void execute() {
                try {
                    message.send(user, conversation);
                } catch(final ApiException ex) {
                    final ErrorCode errorCode = ex.errorCode;
                    // Uses the same error mapping as the rejection send: archived and
                    // reopen-expired are handled here, anything else goes back to executeSafely.
                    if (errorCode == ErrorType.CONVERSATION_ARCHIVED) {
                        setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                        return;
                    }

                    if (errorCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                        expireResolution(conversation);
                        return;
                    }

                    throw ex;
                }
            }
        });

        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", conversation.name);
        if (StringUtils.isNotEmpty(conversation.description)) {
            properties.put("acid", conversation.description);
        }
        sdk.getAnalytics().addEventWithParams(AnalyticsEventType.RESOLUTION_ACCEPTED, properties);

        sdk.getCsatTracker().log("User accepted the solution");
    }

    public final void addMessageToConversation(final Conversation conversation, final Message message) {
        // Unlike addMessageIfPersistable, this always adds the message and does not sort, so it is
        // meant for messages built with the current time.
        dataStore.saveMessage(message);
        message.initialize(sdk, context);
        message.addObserver(conversation);
        conversation.entries.add(message);
    }

    public void markConversationStarted(final Conversation conversation) {
        // The tracker reset and save happen only on the first call; handleAdminResponse clears
        // this flag when a conversation is reopened.
        if (conversation.archived)
            return;

        sdk.getCsatTracker().reset();
        conversation.archived = true;
        dataStore.saveThread(conversation);
    }

    // add user actions

    public final void addAndPersistMessage(final Conversation conversation, final Message message){
        // The message is always saved, but it appears in entries only if it is sendable.
        dataStore.saveMessage(message);
        addMessageIfPersistable(conversation, message);
    }

    public void trackConversationPosted(final Conversation conversation){
        // The properties include acid only when the description is non-empty.
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", conversation.name);
        if (StringUtils.isNotEmpty(conversation.description)) {
            properties.put("acid", conversation.description);
        }
        sdk.getAnalytics().addEventWithParams(AnalyticsEventType.CONVERSATION_POSTED, properties);
    }

    public void addMessageIfPersistable(final Conversation conversation, final Message message) {
        message.initialize(sdk, context);
        // Non-sendable messages stay out of the in-memory list; every add re-sorts the whole
        // entries list.
        if (message.isSendable()) {
            message.addObserver(conversation);
            conversation.entries.add(message);
            HistoryHelper.sortMessages(conversation.entries);
        }
    }

    public final void addUserAttachment(final Conversation conversation, final ScreenshotInfo screenshot) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis = nowTime.second;

        final Long reqScreenshot = screenshot.requestId;
        // The request id is narrowed with intValue and passed as the read-status argument; a
        // message with no request id gets 0.
        final int readStatus = reqScreenshot == null ? 0 : reqScreenshot.intValue();

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final GenericAttachmentMessage message = new GenericAttachmentMessage(null, createdAt, createdAtMillis, author, readStatus, null, null, screenshot.name, false);
        message.filePath = screenshot.path;
        // The unsent flag follows isCsatNeeded at creation time.
        message.setUnsent(isCsatNeeded(conversation));
        message.conversationId = conversation.id;
        addAndPersistMessage(conversation, message);
        // Persists first, then sends, so the attachment stays in the store even if the
        // asynchronous send fails.
        sendAttachmentMessage(conversation, message);
    }

    /**
     * Stores and shows the first message in the SENDING state without sending it; sending is left
     * to another path such as sendPendingMessages.
     */
    public void addFirstUserMessage(final Conversation conversation, final String text) {
        Logger.debug(TAG, "Adding first user message to DB and UI.");
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final TextMessage m = new TextMessage(text, createdAt, createdAtMillis, author);
        m.initialize(sdk, context);
        m.conversationId = conversation.id;
        m.setSendState(SendState.SENDING);
        addAndPersistMessage(conversation, m);
    }

    public void trackMessageAdded(final Conversation conversation) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        if (StringUtils.isNotEmpty(conversation.description)) {
            properties.put("acid", conversation.description);
        }

        // The event type is "si" when any entry is a QuaraToMessage and "txt" otherwise; one match
        // ends the scan.
        String type = "txt";
        for (final Message message : conversation.entries) {
            if (message instanceof QuaraToMessage) {
                type = "si";
                break;
            }
        }

        properties.put("type", type);
        sdk.getAnalytics().addEventWithParams(AnalyticsEventType.MESSAGE_ADDED, properties);
    }

    /**
     * Same as addFirstUserMessage, but the first message carries the previously entered question
     * texts.
     */
    public void addFirstQuaraToMessage(final Conversation conversation, final List<String> previousQuestionTexts) {
        Logger.debug(TAG, "Adding first user message via smart intent to DB and UI.");

        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);

        final QuaraToMessage m = new QuaraToMessage(previousQuestionTexts, createdAt, createdAtMillis, author);
        m.initialize(sdk, context);
        m.conversationId = conversation.id;
        m.setSendState(SendState.SENDING);
        addAndPersistMessage(conversation, m);
    }

    // Internal helpers

    public final void executeSafely(final Task task) {
        // Runs the task in the background. NON_RETRIABLE and USER_PRE_CONDITION_FAILED errors are
        // dropped silently. Other ApiExceptions are reported under the CONVERSATION category and
        // rethrown to the runner, and non-API exceptions pass through unreported.
        sdk.execute(new Task() {
            @Override
            public void execute() {
                try {
                    task.run();
                } catch(final ApiException e) {
                    final ErrorCode code = e.errorCode;
                    if (code != ErrorType.NON_RETRIABLE && code != ErrorType.USER_PRE_CONDITION_FAILED) {
                        sdk.getErrorReporter().report(ErrorReporter.Category.CONVERSATION, e.getDetails());
                        throw e;
                    }
                }
            }
        });
    }

    public final boolean shouldSendMessage(final Conversation conversation, final SendableMessage message) {
        // A message goes out only to an active conversation and only when it reports itself ready.
        // Resolution confirmations are also held back once the resolution window has expired.
        if (!isConversationActive(conversation))
            return false;

        if (!message.isReady())
            return false;

        if (message instanceof ConfirmationAcceptedMessage || message instanceof ConfirmationRejectedMessage) {
            if (ConversationRules.isResolutionExpired(context, conversation)) {
                return false;
            }
        }
        return true;
    }

    public void addOptionResponse(final Conversation conversation, final SelectableOptionMessage message, final FormState.Option selection, final boolean allowSending) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        // With allowSending the body is the referred option's key; otherwise it is the chosen
        // option's text.
        final String body = allowSending ? message.option.key : selection.text;
        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final OptionResponseMessage m = new OptionResponseMessage(body, createdAt, createdAtMillis, author, message, allowSending);
        m.conversationId = conversation.id;
        // The reply is flagged unsent before it is saved. The selections are then cleared, and it
        // is sent on the calling thread.
        m.setUnsent(true);
        addAndPersistMessage(conversation, m);
        clearSuggestionOptions(message);
        sendUserMessage(conversation, m);
    }

    public boolean isConversationActive(final Conversation conversation) {
        final ConversationStatus state = conversation.resolution;
        // Only archived and author-mismatch conversations are inactive; every other status allows
        // sending.
        return state != ConversationStatus.ARCHIVED && state != ConversationStatus.AUTHOR_MISMATCH;
    }

    /**
     * The request type goes into code and the selected conversation into detail. The message is
     * stored and shown at once, then sent in the background.
     */
    public final void addAgentRequest(final Conversation conversation, final int requestType, final String selectedConversationId, final String targetKey) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final AgentRequestMessage message = new AgentRequestMessage(null, createdAt, createdAtMillis, author, targetKey, 1);
        message.code = requestType;
        message.detail = selectedConversationId;
        message.conversationId = conversation.id;
        message.initialize(sdk, context);
        addMessageToConversation(conversation, message);
        executeSafely(new Task() {
            @Override
            public void execute() {
                message.send(user, conversation);
            }
        });
    }

    public void handleAdminResponse(final Conversation conversation, final ReopenRequestMessage message, final int requestType, final String targetId, final boolean shouldShowNewFlow) {
        // Type 1, or the new-flow switch, files a request right away without checking the
        // resolution.
        if (requestType == 1) {
            addAgentRequest(conversation, 1, null, message.key);
            return;
        } else if (shouldShowNewFlow) {
            addAgentRequest(conversation, 4, null, message.key);
            return;
        }

        // A reopen is possible only from an unresolved state, unless the user had rejected the
        // resolution and the type is 2.
        if (!ConversationRules.isResolvedState(conversation.resolution)) {
            if (conversation.resolution != ConversationStatus.RESOLUTION_REJECTED || requestType != 2) {
                // A target that names a different conversation becomes a type 2 agent request for
                // that conversation instead of a reopen.
                if (targetId != null && !targetId.equals(conversation.name)) {
                    addAgentRequest(conversation, 2, targetId, message.key);
                    return;
                }

                // Reopens locally: the status is set directly without setConversationStatus, so
                // handleStatusChange and the listener are not triggered, and the flag set by
                // markConversationStarted is cleared.
                conversation.resolution = ConversationStatus.WAITING_FOR_AGENT;
                conversation.archived = false;
                dataStore.saveThread(conversation);

                final Pair<String, Long> nowTime = DateFormatter.now(context);
                final String createdAt = nowTime.first;
                final long createdAtMillis =  nowTime.second;

                final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
                final ReopenResponseMessage response = new ReopenResponseMessage(null, createdAt, createdAtMillis, author, message.key, 1);
                response.conversationId = conversation.id;
                response.initialize(sdk, context);
                addMessageToConversation(conversation, response);
                // The request is marked handled and saved so it is not offered again, then the
                // response is sent in the background.
                message.setHandled(true);
                dataStore.saveMessage(message);
                executeSafely(new Task() {
                    @Override
                    public void execute() {
                        response.send(user, conversation);
                    }
                });

                return;
            }
        }

        // Every remaining case files a type 3 request.
        addAgentRequest(conversation, 3, null, message.key);
    }

    public void trackReopenTimerExpired(final Conversation conversation) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        // The type "reopen" separates this from the CSAT timer event, which shares the same event
        // name.
        properties.put("type", "reopen");
        properties.put("id", conversation.getIssueId());
        sdk.getAnalytics().addEventWithParams(AnalyticsEventType.TIMER_EXPIRED, properties);
    }

    /**
     * Deletes the local files of the given redacted messages in the background.
     */
    public void deleteRedactedFiles(final List<Message> messages) {
        // An empty list schedules no task.
        if (messages.size() == 0)
            return;

        sdk.execute(new Task() {
            @Override
            public void execute() {
                for (final Message message : messages) {
                    try {
                        if (message instanceof AttachmentMessage) {
                            AttachmentMessage attachment = (AttachmentMessage) message;
                            // The path is cleared only when deleteFile reports success, and only
                            // in memory. A failure on one message is logged and the loop moves to
                            // the next.
                            if (FileHelper.deleteFile(attachment.filePath)) {
                                attachment.filePath = null;
                            }
                        } else if (message instanceof AdminActionCardMessage) {
                            AdminActionCardMessage actionCard = (AdminActionCardMessage) message;
                            if (FileHelper.deleteFile(actionCard.card.filePath)) {
                                actionCard.card.filePath = null;
                            }
                        }
                    } catch (final Exception e) {
                        Logger.error(TAG, "Exception while deleting redacted AttachmentMessageDM file", e);
                    }
                }
            }
        });
    }

    public void addScreenshotMessage(final Conversation conversation, final ScreenshotInfo screenshot, final String requestedScreenshotId) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final ScreenshotAttachmentMessage message = new ScreenshotAttachmentMessage(null, createdAt, createdAtMillis, author, null, null, null, null, 0, false);
        message.name = screenshot.name;
        message.contentType = screenshot.contentType;
        message.filePath = screenshot.path;
        // The key is the requested screenshot id, which may be null for a screenshot the user sent
        // on their own.
        message.setKey(requestedScreenshotId);
        message.setUnsent(isCsatNeeded(conversation));
        message.conversationId = conversation.id;
        addAndPersistMessage(conversation, message);

        // Only the first REQUESTED_SCREENSHOT entry whose key matches gets the screenshot
        // attached.
        if (requestedScreenshotId != null) {
            for (final Message m : conversation.entries) {
                final String referId = m.key;
                if (referId != null && referId.equals(requestedScreenshotId)
                        && m.type == MessageType.REQUESTED_SCREENSHOT) {
                    final RequestedScreenshotMessage ssMessage = (RequestedScreenshotMessage) m;
                    ssMessage.attachScreenshot(context, true);
                    break;
                }
            }

            // Both branches send, and the flag passed is the inverse of the screenshot's deferred
            // field.
            sendScreenshotMessage(conversation, message, !screenshot.deferred);
            return;
        }

        sendScreenshotMessage(conversation, message, !screenshot.deferred);
    }

    /**
     * Session config may hold one default unique key for issues and one for preissues. A
     * conversation whose extra equals one of them clears that key, so "k1" stored under issues is
     * removed when a conversation's extra is "k1".
     */
    public void clearUniqueKeys(final List<Conversation> conversations) {
        if (CollectionUtils.isEmpty(conversations)) {
            return;
        }

        final String issuesPath = "/issues/";
        final String preissuesPath = "/preissues/";
        final String issueKey = "issue_default_unique_key";
        final String preissueKey = "preissue_default_unique_key";

        final String isssueUniqueKey = context.getSessionConfig().getValue(issuesPath, issueKey);
        final String preissueUniqueKey = context.getSessionConfig().getValue(preissuesPath, preissueKey);

        // Nothing is stored for either path, so no conversation can match.
        if (isssueUniqueKey == null && preissueUniqueKey == null) {
            return;
        }

        for (final Conversation conversation : conversations) {
            if (conversation.extra == null) {
                continue;
            }

            // With else-if, each conversation clears at most one key, and issues are checked
            // first.
            if (conversation.extra.equals(isssueUniqueKey)) {
                context.getSessionConfig().remove(issuesPath, issueKey);
            } else if (conversation.extra.equals(preissueUniqueKey)) {
                context.getSessionConfig().remove(preissuesPath, preissueKey);
            }
        }
    }

    public final void sendScreenshotMessage(final Conversation conversation, final ScreenshotAttachmentMessage message, final boolean refersMessageIdAvailable) {
        // Same callback handling as sendAttachmentMessage, with an extra flag passed through to
        // the send.
        message.send(user, conversation, refersMessageIdAvailable, new ResultCallback<Void, ApiException>() {
            @Override
            public void onError(final ApiException ex) {
                final ErrorCode errCode = ex.errorCode;
                if (errCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                    expireResolution(conversation);
                } else if (errCode == ErrorType.CONVERSATION_ARCHIVED) {
                    setConversationStatus(conversation, ConversationStatus.ARCHIVED);
                }
            }

            @Override
            public void onSuccess(final Void data) {
                if (conversation.resolution == ConversationStatus.RESOLUTION_REJECTED) {
                    setConversationStatus(conversation, ConversationStatus.WAITING_FOR_AGENT);
                }
            }
        });
    }

    /**
     * Removes the stored serverId-to-refers pairs for these messages, so later merges no longer
     * match on them.
     */
    public void removeMessageKeys(final Conversation conversation, final List<Message> messages) {
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }

        final String messageUrl = getMessagesUrl(conversation);
        // No stored map for this conversation means there is nothing to remove.
        if (getMessageKeys(conversation) == null) {
            return;
        }

        for (final Message message : messages) {
            context.getSessionConfig().remove(messageUrl, String.valueOf(message.serverId));
        }
    }

    public void addUserTextMessage(final Conversation conversation, final String text) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis = nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        final TextMessage m = new TextMessage(text, createdAt, createdAtMillis, author);
        m.conversationId = conversation.id;
        // The unsent flag comes from isCsatNeeded; the message is saved and then sent on the
        // calling thread.
        m.setUnsent(isCsatNeeded(conversation));
        addAndPersistMessage(conversation, m);
        sendUserMessage(conversation, m);
    }

    public boolean isUnderMessageLimit(final Conversation conversation) {
        // For a preissue this returns true at the first sendable TextMessage. It also returns true
        // once more than three sendable non-text messages are seen, so four such messages give
        // true. Otherwise it returns false, and a conversation that is not a preissue always gives
        // true.
        if (conversation.isPreissue()) {
            final List<Message> replies = new ArrayList<Message>();
            for (final Message m : conversation.entries) {
                if (!m.isSendable()) {
                    continue;
                } else if (m instanceof TextMessage) {
                    return true;
                } else {
                    replies.add(m);
                }

                if (replies.size() > 3) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public void addConfirmationMessage(final Conversation conversation, final String text, final TextInputMessage dm, boolean responseValue) {
        final Pair<String, Long> nowTime = DateFormatter.now(context);
        final String createdAt = nowTime.first;
        final long createdAtMillis =  nowTime.second;

        final Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        // The form response keeps a reference to the text input it answers, along with the
        // response value.
        final FormResponseMessage m = new FormResponseMessage(text, createdAt, createdAtMillis, author, dm, responseValue);
        m.conversationId = conversation.id;
        // Flagged unsent before it is saved, then sent on the calling thread.
        m.setUnsent(true);
        addAndPersistMessage(conversation, m);
        sendUserMessage(conversation, m);
    }

    /**
     * Deletes the local files of screenshots, generic attachments and action cards in the store.
     * Only messages whose file was actually removed are saved with the path cleared.
     */
    public void deleteMessageFiles(final Conversation conversation) {
        final List<Message> messages = dataStore.observeMessages(conversation.id).getValue();
        final List<Message> messageList = new ArrayList<Message>();

        for (final Message message : messages) {
            if (message instanceof ScreenshotAttachmentMessage) {
                final ScreenshotAttachmentMessage screenshot = (ScreenshotAttachmentMessage) message;
                try {
                    if (FileHelper.deleteFile(screenshot.getFilePath())) {
                        screenshot.filePath = null;
                        messageList.add(screenshot);
                    }
                } catch (final Exception e) {
                    Logger.error(TAG, "Exception while deleting ScreenshotMessageDM file", e);
                }
            } else if (message instanceof GenericAttachmentMessage) {
                final GenericAttachmentMessage attachment = (GenericAttachmentMessage) message;
                try {
                    if (FileHelper.deleteFile(attachment.getFilePath())) {
                        attachment.filePath = null;
                        messageList.add(attachment);
                    }
                } catch (final Exception e) {
                    Logger.error(TAG, "Exception while deleting UserAttachmentMessageDM file", e);
                }
            }

            // A separate if rather than else-if, so the action card check runs even after a
            // screenshot or attachment branch.
            if(message instanceof AdminActionCardMessage) {
                final AdminActionCardMessage actionCard = (AdminActionCardMessage) message;
                try {
                    if (FileHelper.deleteFile(actionCard.card.filePath)) {
                        actionCard.card.filePath = null;
                        messageList.add(actionCard);
                    }
                } catch (final Exception e) {
                    Logger.error(TAG, "Exception while deleting AdminActionCardMessageDM file", e);
                }
            }
        }

        dataStore.insertMessages(messageList);
    }

    /**
     * Blocking send. Known codes become status changes; any other code, NON_RETRIABLE included, is
     * rethrown to the caller.
     */
    public final void sendUserMessage(final Conversation conversation, final TextMessage message) {
        try {
            message.send(user, conversation);
            // A successful reply after the user rejected a resolution moves the conversation back
            // to waiting for an agent.
            if (conversation.resolution == ConversationStatus.RESOLUTION_REJECTED) {
                setConversationStatus(conversation, ConversationStatus.WAITING_FOR_AGENT);
            }
        } catch (final ApiException e) {
            final ErrorCode errCode = e.errorCode;
            if (errCode == ErrorType.CONVERSATION_ARCHIVED) {
                setConversationStatus(conversation, ConversationStatus.ARCHIVED);
            } else if (errCode == ErrorType.USER_PRE_CONDITION_FAILED) {
                setConversationStatus(conversation, ConversationStatus.AUTHOR_MISMATCH);
            } else if (errCode == ErrorType.CONVERSATION_REOPEN_EXPIRED) {
                expireResolution(conversation);
            } else {
                throw e;
            }
        }
    }

    public final void clearOptionInputs(final Conversation conversation) {
        // Works on the store copies of option-input messages, clears their selections and saves
        // them back together.
        final List<Message> messages = dataStore.queryMessages(conversation.id, MessageType.ADMIN_TEXT_WITH_OPTION_INPUT);
        for (final Message message : messages) {
            ((OptionInputMessage) message).optionInput.selections.clear();
        }

        dataStore.insertMessages(messages);
    }

    public final void setCsatState(final Conversation conversation, final CsatState state) {
        // Logs only on a real change but always saves the thread.
        if (conversation.state != state) {
            Logger.debug(TAG, "Update CSAT state : Conversation : " + conversation.name + ", state : " + state.toString());
        }

        conversation.state = state;
        dataStore.saveThread(conversation);
    }

    public final void clearSuggestionOptions(final SelectableOptionMessage message) {
        // Only a reply to an admin option input clears selections, found in the store by the
        // reply's key.
        if (message.referredType == MessageType.ADMIN_TEXT_WITH_OPTION_INPUT) {
            final OptionInputMessage dm = (OptionInputMessage) dataStore.findMessage(message.key);
            dm.optionInput.selections.clear();
            dataStore.saveMessage(dm);
        }
    }

    public void setAllowReopen(final Conversation conversation, final boolean reopenAllowed) {
        // starred is what isCsatNeeded returns for a rejected resolution, so the flags are
        // refreshed only in that status.
        conversation.starred = reopenAllowed;
        if (conversation.resolution == ConversationStatus.RESOLUTION_REJECTED) {
            refreshMessageFlags(conversation);
        }
    }

    public void loadAvatar(final Message message) {
        sdk.execute(new Task() {
            @Override
            public void execute() {
                // Loaded in the background through sdk.execute; exceptions are not filtered by
                // executeSafely.
                ImageLoader.loadAvatar(context, sdk, message);
            }
        });
    }

    public void setHasPendingReply(final Conversation conversation, final boolean isReplyPending, final boolean persist) {
        // Changes and optional saves happen only when the value differs; a set muted flag adds one
        // to countUnreadMessages.
        if (conversation.muted != isReplyPending) {
            conversation.muted = isReplyPending;
            if (persist) {
                dataStore.saveThread(conversation);
            }
        }
    }

    public void resetPersistentState() {
        // Works on the SDK's own data store rather than this manager's event-cache store.
        sdk.getDataStore().setActive(null);
        sdk.getDataStore().clear();
    }

    public void setRedacted(final Conversation conversation, final boolean redact, final boolean persist) {
        // pinned is read by shouldShowSurveyFlow, where a set flag hides the flow for resolved
        // states.
        conversation.pinned = redact;
        if (persist) {
            dataStore.saveThread(conversation);
        }
    }

    public void sendUnsupportedMessage(final Conversation conversation, final Collection<? extends Message> messages) {
        for (final Message message : messages) {
            // Only UNSUPPORTED_ADMIN_MESSAGE_WITH_INPUT is handled; every other type falls through
            // the switch unchanged.
            switch (message.type) {
                case UNSUPPORTED_ADMIN_MESSAGE_WITH_INPUT: {
                    final Pair<String, Long> nowTime = DateFormatter.now(context);
                    final String createdAt = nowTime.first;
                    final long createdAtMillis =  nowTime.second;

                    final UnsupportedAdminMessage dm = (UnsupportedAdminMessage) message;
                    Author author = new Author("mobile", "", Author.AuthorType.LOCAL_USER);
                    // The cancel reply carries the admin message's input value and key, so the
                    // server can tie it to the unsupported input.
                    final UnsupportedBotMessage response = new UnsupportedBotMessage("Unsupported bot input", createdAt, createdAtMillis, author, "bot_cancelled", "unsupported_bot_input", dm.inputValue, dm.key, 1);
                    response.conversationId = conversation.id;
                    addAndPersistMessage(conversation, response);

                    executeSafely(new Task() {
                        @Override
                        public void execute() {
                            response.send(user, conversation);
                        }
                    });
                }
            }
        }
    }

    /**
     * Order matters: a running bot wins, then isOpen, then the resolution. Callers pass the
     * result as the unsent flag of messages.
     */
    public boolean isCsatNeeded(final Conversation conversation) {
        if (conversation.botStarted) {
            return false;
        }

        if (conversation.isOpen()) {
            return true;
        }

        final ConversationStatus resolution = conversation.resolution;
        if (resolution == ConversationStatus.RESOLUTION_REQUESTED ||
                resolution == ConversationStatus.RESOLUTION_ACCEPTED ||
                resolution == ConversationStatus.RESOLUTION_EXPIRED ||
                resolution == ConversationStatus.ARCHIVED ||
                resolution == ConversationStatus.REJECTED) {
            return false;
        }

        // After a rejected resolution, the answer is the reopen flag set through setAllowReopen.
        if (resolution == ConversationStatus.RESOLUTION_REJECTED) {
            return conversation.starred;
        }

        return false;
    }

    /**
     * The newest bot control message decides. bot_started gives true, and bot_ended gives that
     * message's visible flag. With no bot control message, or an empty or null list,
     * defaultStarted is returned.
     */
    public boolean isBotStarted(final List<Message> messages, final boolean defaultStarted) {
        if (messages == null || messages.size() == 0) {
            return defaultStarted;
        }

        for (int i = messages.size() - 1; i >= 0; i--) {
            final Message m = messages.get(i);
            if (MessageType.ADMIN_BOT_CONTROL == m.type) {
                final BotControlMessage botControlMsg = (BotControlMessage) m;
                final String botEvent = botControlMsg.botEvent;
                if ("bot_started".equals(botEvent)) {
                    return true;
                }
                if ("bot_ended".equals(botEvent)) {
                    return botControlMsg.visible;
                }
            }
        }
        return defaultStarted;
    }

    public boolean shouldShowSurveyFlow(final Conversation conversation) {
        final boolean conversationalFilingEnabled = settings.isFeatureEnabled("conversationalIssueFiling");
        // When conversational filing is off, a preissue with no tag never shows the flow.
        if (!conversationalFilingEnabled && conversation.isPreissue() && StringUtils.isEmpty(conversation.tag)) {
            return false;
        }

        if (conversation.isPreissue() && conversation.isOpen()) {
            return true;
        }

        // The enabled flag hides the flow for anything that is not an open preissue.
        if (conversation.enabled) {
            return false;
        }

        final ConversationStatus resolution = conversation.resolution;

        if (conversation.isOpen() || resolution == ConversationStatus.RESOLUTION_REQUESTED) {
            return true;
        }

        if (resolution == ConversationStatus.RESOLUTION_ACCEPTED ||
                resolution == ConversationStatus.RESOLUTION_REJECTED ||
                resolution == ConversationStatus.RESOLUTION_EXPIRED ||
                resolution == ConversationStatus.ARCHIVED) {
            // Resolved and archived conversations show the flow unless pinned is set.
            return !conversation.pinned;
        }

        if (resolution == ConversationStatus.REJECTED) {
            // A rejected conversation also requires that it is not a preissue, or that the store
            // holds at least one of its messages.
            return !conversation.pinned && (!conversation.isPreissue() || ConversationRules.countMessages(dataStore, conversation.id) > 0);
        }

        return false;
    }

    public boolean removeDeletedMessages(final Conversation conversation) {
        // The stored value for the user id is read as a time string and converted to millis for
        // the filter.
        final String startTime = dataStore.getTitle(user.getId());
        if (StringUtils.isEmpty(startTime)) {
            return false;
        }

        final List<Message> activeMessages = CollectionFilter.filter(conversation.entries, FilterFactory.create(DateFormatter.toMillis(startTime)));
        final int originalSize = conversation.entries.size();
        final int activeSize = activeMessages.size();

        boolean wasReset = false;
        // True only when a non-empty list was filtered down to nothing; entries are replaced only
        // when the size changed.
        if (originalSize != 0 && activeSize == 0) {
            wasReset = true;
        }

        if (originalSize != activeSize) {
            conversation.setEntries(activeMessages);
        }

        return wasReset;
    }

    public boolean shouldShowCsatSurvey(final Conversation conversation) {
        if (conversation.isPreissue()) {
            return false;
        }

        // Only for non-preissues with no CSAT state yet and the survey feature on.
        return conversation.state == CsatState.NONE && settings.isFeatureEnabled("customerSatisfactionSurvey");
    }

    /**
     * Returns the newest admin input the user has not answered yet, or null. A bot control message
     * met first also gives null. Only the newest input is examined: an answered one gives null
     * even if older inputs are open.
     */
    public Message findPendingOption(final Conversation conversation) {
        for (int i = conversation.entries.size() - 1; i >= 0; i--) {
            final Message message = conversation.entries.get(i);
            final MessageType type = message.type;

            if (MessageType.ADMIN_BOT_CONTROL == type) {
                return null;
            }

            if (MessageType.ADMIN_TEXT_WITH_TEXT_INPUT == type
                    || MessageType.ADMIN_TEXT_WITH_OPTION_INPUT == type
                    || MessageType.FAQ_LIST_WITH_OPTION_INPUT == type
                    || MessageType.OPTION_INPUT == type) {
                boolean found = false;
                int j = i + 1;
                while (j < conversation.entries.size()) {
                    final Message user_message = conversation.entries.get(j);
                    final MessageType user_type = user_message.type;
                    if (user_type == MessageType.USER_RESP_FOR_OPTION_INPUT || user_type == MessageType.USER_RESP_FOR_TEXT_INPUT) {
                        final TextMessage response = (TextMessage) user_message;
                        // A later user reply answers the input when its refers value equals the
                        // input's key.
                        if (message.key.equals(response.getRefers())) {
                            found = true;
                            break;
                        }
                    }
                    j++;
                }

                return found ? null : message;
            }
        }

        return null;
    }

    /**
     * conversation.attributes holds unhandled reopen requests by key until a matching response is
     * seen.
     */
    public void cacheRedactedMessage(final Conversation conversation, final Message message) {
        if (message instanceof ReopenRequestMessage) {
            // keep unhandled reopen requests so that a later response can mark them handled
            final ReopenRequestMessage requestDm = (ReopenRequestMessage) message;
            if (!requestDm.isHandled()) {
                conversation.attributes.put(message.key, requestDm);
            }
        } else if (message instanceof ReopenResponseMessage) {
            // mark the referred reopen request as handled and persist it
            final String requestKey = ((ReopenResponseMessage) message).targetKey;
            if (conversation.attributes.containsKey(requestKey)) {
                final ReopenRequestMessage requestDM = (ReopenRequestMessage) conversation.attributes.remove(requestKey);
                requestDM.initialize(sdk, context);
                requestDM.setHandled(true);
                dataStore.saveMessage(requestDM);
            }
        }
    }

    public final Message findMatchingMessage(final Message message, final Map<String, Message> keyMap, final Map<String, Message> refersMap, final ReadReceipt data) {
        // keyMap holds only non-empty keys, so a server message without a key falls through to the
        // refers lookup.
        if (keyMap.containsKey(message.key)) {
            return keyMap.get(message.key);
        }

        if (refersMap.containsKey(message.refers)) {
            final Message match = refersMap.get(message.refers);
            // Refers matches record the local serverId so the caller can see which stored pairs
            // were used.
            data.matchedIds.add(String.valueOf(match.serverId));
            return match;
        }

        return null;
    }

    public void checkConversationState(final Conversation conversation) {
        if (conversation == null) {
            return;
        }

        // Both checks run independently, so one call can expire both the resolution and the
        // survey.
        if (ConversationRules.isResolutionExpired(context, conversation)) {
            expireResolution(conversation);
        }

        if (ConversationRules.isCsatExpired(context, conversation)) {
            expireCsatSurvey(conversation);
        }
    }

    public Map<String, String> getMessageKeys(final Conversation conversation) {
        // The map for the conversation's messages path holds serverId-to-refers pairs used in
        // matching.
        return context.getSessionConfig().getAll(getMessagesUrl(conversation));
    }

    public void setSyncing(final Conversation conversation, final boolean isSyncing) {
        // The deleted field is what this setter updates, and the thread is saved at once.
        conversation.deleted = isSyncing;
        dataStore.saveThread(conversation);
    }

    public final String getMessagesUrl(final Conversation conversation) {
        // For example "/issues/<issue id>/messages/"; preissues use their preissue id under
        // "/preissues/".
        return conversation.isPreissue() ?
                "/preissues/" + conversation.getPreissueId() + "/messages/" : "/issues/" + conversation.getIssueId() + "/messages/";
    }

    public void setConversationStatus(final Conversation conversation, final ConversationStatus status) {
        // Setting the same status is a no-op, so no save, side effects or listener call.
        if (conversation.resolution == status)
            return;

        Logger.debug(TAG, "Changing conversation status from: " + conversation.resolution + ", new status: " + status + ", for: " + conversation.name);
        conversation.resolution = status;
        // The status is set before handleStatusChange, which reads it; saving and notifying come
        // after its side effects.
        handleStatusChange(conversation);
        dataStore.saveThread(conversation);
        if (conversation.settings != null) {
            conversation.settings.onStatusChanged(conversation.resolution);
        }
    }

    public int countUnreadMessages(final Conversation conversation) {
        // Returns 0 whenever the survey flow is hidden, whatever the stored messages are.
        if (!shouldShowSurveyFlow(conversation)) {
            return 0;
        }

        int unreadCount = 0;
        final List<Message> conversationMessages = dataStore.observeMessages(conversation.id).getValue();
        if (conversationMessages != null) {
            for (final Message m : conversationMessages) {
                // Non-sendable or already-read messages never count.
                if (!m.isSendable() || m.readStatus == 1)
                    continue;

                switch (m.type) {
                    case ADMIN_TEXT_WITH_TEXT_INPUT:
                        // only text inputs that have not been responded to count as unread
                        if ((m instanceof TextInputMessage) && !((TextInputMessage) m).responded) {
                            unreadCount++;
                        }
                        break;
                    // ADMIN_ACTION_CARD is absent here, though markAdminMessagesRead marks it
                    // read.
                    case ADMIN_TEXT:
                    case ADMIN_TEXT_WITH_OPTION_INPUT:
                    case FAQ_LIST:
                    case FAQ_LIST_WITH_OPTION_INPUT:
                    case ADMIN_ATTACHMENT:
                    case ADMIN_IMAGE_ATTACHMENT:
                    case REQUEST_FOR_REOPEN:
                    case REQUESTED_SCREENSHOT:
                    case REQUESTED_APP_REVIEW:
                        unreadCount++;
                        break;
                    default:
                        break;
                }
            }
        }

        if (conversation.muted) {
            // A pending reply adds one, so two unread admin texts plus a set muted flag give 3.
            unreadCount++;
        }

        return unreadCount;
    }

    public void setLastUpdate(final Conversation conversation, final long time) {
        conversation.updatedAt = time;
        // Unlike updateLastMessageTime, the time is also written to the store.
        dataStore.updateTime(conversation.id, time);
    }

    // EntryRenderer: the history presenters have the conversations they load from the store readied here.

    /** An open conversation's messages are readied in full (bot state, reopen requests). */
    @Override
    public boolean isExpanded(final Conversation conversation) {
        return conversation.isOpen();
    }

    @Override
    public void render(final Conversation conversation, final ObservableList<Message> entries, final boolean expanded) {
        // Expanded conversations take the full load; the others take the light mode.
        loadConversationMessages(conversation, expanded);
    }

    @Override
    public void prepare(final Conversation conversation) {
        // Preparation always takes the full load, whatever the conversation's state.
        loadConversationMessages(conversation, true);
    }

    /** The selected conversation's unsent messages can be sent again. */
    @Override
    public void setSelected(final Conversation conversation, final boolean selected) {
        // The selection state becomes every entry's flag.
        setMessagesFlag(conversation, selected);
    }

    /** The store holds older messages of the conversation than those loaded. */
    @Override
    public boolean canPage(final Conversation conversation) {
        // Compares the store's message count with the entries loaded in memory.
        return ConversationRules.countMessages(dataStore, conversation.id) > conversation.entries.size();
    }
}
