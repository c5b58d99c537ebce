package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messaging.Conversation;
import app.platform.AppPlatform;
import app.platform.EventCacheImpl;
import app.res.SdkCore;
import app.res.SdkInstall;
import chat.messages.FaqListMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;
import chat.messages.SelectableOptionMessage;
import chat.messages.SendState;
import chat.messages.TextMessage;
import core.TaskRunner;
import csat.CsatState;
import forms.FormState;
import messages.OptionInputMessage;
import messages.ReopenRequestMessage;
import errors.ApiException;
import screenshot.ScreenshotInfo;
import status.ConversationStatus;
import supportchat.Conversations;
import supportchat.SupportServer;
import task.Syncable;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {
    private SupportServer server;
    private AppPlatform platform;
    private TaskRunner sdk;
    private ConversationManager manager;
    private Conversation conversation;
    private final String issueId = "42";

    /** The SDK is started as the app starts it, against the support-server stand-in. */
    @Before
    public void setUp() throws Exception {
        // The server and the SDK are given the same key, "key-1".
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
        SdkCore core = SdkInstall.start(server, "key-1");
        platform = core.platform;
        sdk = core.component.component;
        Syncable user = sdk.getTaskManager().getCurrentTask().user;
        manager = new ConversationManager(platform, sdk, user);
        conversation = new Conversation(null, ConversationStatus.WAITING_FOR_AGENT, Conversations.now(), System.currentTimeMillis(),
                null, null, null, "issue", null);
        // name holds the server's issue id "42", which the server's conversations are looked up
        // by.
        conversation.name = issueId;
        conversation.createdAt = user.getId();
        // The thread is saved first, so the manager's store knows it before any message is added.
        manager.dataStore.saveThread(conversation);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void userReplyIsSentAndStoredOnBothSides() {
        // After a rejected resolution the user may only reply while reopening is allowed.
        conversation.resolution = ConversationStatus.RESOLUTION_REJECTED;
        manager.setAllowReopen(conversation, true);
        manager.addUserTextMessage(conversation, "It still beeps");

        TextMessage sent = (TextMessage) conversation.entries.get(0);
        assertEquals(SendState.SENT, sent.getSendState());
        assertNotNull(sent.id);
        // The server's first message for the issue is the reply, under the same id the device gave
        // it.
        Map<String, String> onServer = server.conversations.open(issueId).messages.get(0);
        assertEquals("It still beeps", onServer.get("body"));
        assertEquals(sent.id, onServer.get("id"));
        // A reply after a rejected resolution puts the conversation back to the agent.
        assertEquals(ConversationStatus.WAITING_FOR_AGENT, conversation.resolution);
        // The stored copy must also be SENT, not only the object held in memory.
        assertEquals(SendState.SENT, ((TextMessage) manager.dataStore.findMessage(sent.id)).getSendState());
        // The store is read again as after a restart of the app.
        EventCacheImpl reopened = new EventCacheImpl(RuntimeEnvironment.getApplication());
        assertEquals("It still beeps", reopened.findMessage(sent.id).body);
        assertEquals(issueId, reopened.getThread(conversation.id).name);
    }

    @Test
    public void replyToArchivedConversationArchivesItLocally() {
        // The server reports the issue as archived by the time the reply arrives.
        server.conversations.open(issueId).status = "ARCHIVED";
        manager.addUserTextMessage(conversation, "Hello?");
        assertEquals(ConversationStatus.ARCHIVED, conversation.resolution);
        // The reply must not be marked SENT once the conversation turns ARCHIVED.
        assertFalse(((TextMessage) conversation.entries.get(0)).getSendState() == SendState.SENT);
    }

    @Test
    public void serverUpdatesMergeIntoLocalConversation() {
        manager.addUserTextMessage(conversation, "My sensor is offline");
        server.conversations.agentReply(issueId, "admin_text", "Please restart it");
        server.conversations.open(issueId).status = "RESOLUTION_REQUESTED";

        // The server's JSON is parsed as a fetch would parse it.
        Conversation remote = platform.createResponseParser().parseConversation(server.conversations.conversationJson(issueId));
        ReadReceipt receipt = new ReadReceipt();
        manager.copyConversationState(conversation, remote, true, receipt);

        assertEquals(2, conversation.entries.size());
        // The user's local reply is updated in place, as the same object, and the agent's reply is
        // added after it: two entries.
        assertSame(receipt.updated.get(0), conversation.entries.get(0));
        assertEquals("Please restart it", receipt.added.get(0).body);
        assertEquals(ConversationStatus.RESOLUTION_REQUESTED, conversation.resolution);
    }

    @Test
    public void agentMessagesAreMarkedReadOnServerAndDevice() {
        server.conversations.agentReply(issueId, "admin_text", "Any news?");
        Conversation remote = platform.createResponseParser().parseConversation(server.conversations.conversationJson(issueId));
        manager.copyConversationState(conversation, remote, true, null);
        Message agent = conversation.entries.get(0);
        // The one unread message is the agent's.
        assertEquals(1, manager.countUnreadMessages(conversation));

        manager.markAdminMessagesRead(conversation);

        // The server records one read time, and the device copy, found by key, is marked read.
        assertEquals(1, server.conversations.open(issueId).readAts.size());
        assertEquals(0, manager.countUnreadMessages(conversation));
        assertTrue(manager.dataStore.findMessage(agent.key).read);
    }

    @Test
    public void resolutionAcceptedAndRejectedReachTheServer() throws Exception {
        conversation.resolution = ConversationStatus.RESOLUTION_REQUESTED;
        // false rejects the resolution. The local status changes at once, and the server message,
        // type "ncr", is checked after settle.
        manager.handleResolutionResponse(conversation, false);
        assertEquals(ConversationStatus.RESOLUTION_REJECTED, conversation.resolution);
        SdkInstall.settle(sdk);
        assertEquals("ncr", server.conversations.open(issueId).messages.get(0).get("type"));

        // The status is set back to RESOLUTION_REQUESTED so that acceptance answers a new request.
        conversation.resolution = ConversationStatus.RESOLUTION_REQUESTED;
        manager.handleResolutionResponse(conversation, true);
        SdkInstall.settle(sdk);
        assertEquals(ConversationStatus.RESOLUTION_ACCEPTED, conversation.resolution);
        // The acceptance is the server's second message, of type "ca".
        assertEquals("ca", server.conversations.open(issueId).messages.get(1).get("type"));
    }

    @Test
    public void csatIsSubmittedOrExpires() throws Exception {
        conversation.resolution = ConversationStatus.RESOLUTION_ACCEPTED;
        // A rating of 7 reaches the server as 5, and the feedback arrives trimmed.
        manager.setCsatRating(conversation, 7, " Great help ");
        SdkInstall.settle(sdk);
        assertEquals(CsatState.SUBMITTED_SYNCED, conversation.state);
        assertEquals(Integer.valueOf(5), server.conversations.open(issueId).rating);
        assertEquals("Great help", server.conversations.open(issueId).feedback);

        conversation.state = CsatState.NONE;
        // With the survey expired on the server, the next rating ends EXPIRED instead of
        // SUBMITTED_SYNCED.
        server.conversations.open(issueId).csatExpired = true;
        manager.setCsatRating(conversation, 2, null);
        SdkInstall.settle(sdk);
        assertEquals(CsatState.EXPIRED, conversation.state);
    }

    @Test
    public void failedReplyIsSentAgainWithThePendingMessages() {
        // Only the first send fails.
        server.failNext(1);
        try {
            // Whether or not the failure throws here, the message must stay UNSENT_RETRYABLE.
            manager.addUserTextMessage(conversation, "Are you there?");
        } catch (ApiException expected) {
            // the server was down
        }
        assertEquals(SendState.UNSENT_RETRYABLE, ((TextMessage) conversation.entries.get(0)).getSendState());

        // Resending the pending messages delivers the failed reply. The server's id then finds it
        // in the store as SENT.
        manager.sendPendingMessages(conversation, false);

        assertEquals("Are you there?", server.conversations.open(issueId).messages.get(0).get("body"));
        String id = server.conversations.open(issueId).messages.get(0).get("id");
        assertEquals(SendState.SENT, ((TextMessage) manager.dataStore.findMessage(id)).getSendState());
    }

    @Test
    public void attachedFileIsUploaded() throws Exception {
        File file = File.createTempFile("log", ".txt");
        Files.write(file.toPath(), "sensor log".getBytes(StandardCharsets.UTF_8));
        ScreenshotInfo info = new ScreenshotInfo(file.getPath());
        // The server receives this name as file_name, not the temp file's own name.
        info.name = "log.txt";

        manager.addUserMessage(conversation, info, null);

        GenericAttachmentMessage sent = (GenericAttachmentMessage) conversation.entries.get(0);
        assertEquals(GenericAttachmentMessage.UploadState.SENT, sent.uploadState);
        Map<String, String> onServer = server.conversations.open(issueId).messages.get(0);
        assertEquals("log.txt", onServer.get("file_name"));
        // The file travels Base64-encoded, and decoding gives "sensor log" back.
        assertEquals("sensor log", new String(Base64.getDecoder().decode(onServer.get("file")), StandardCharsets.UTF_8));
    }

    @Test
    public void pickedFaqSuggestionIsReportedOnce() throws Exception {
        Map<String, String> suggestion = server.conversations.agentReply(issueId, "faq_list", "Maybe this helps");
        Conversation remote = platform.createResponseParser().parseConversation(server.conversations.conversationJson(issueId));
        manager.copyConversationState(conversation, remote, true, null);
        FaqListMessage faqs = (FaqListMessage) conversation.entries.get(0);

        // There are two picks from one suggestion list, but only the first must be reported.
        manager.submitActionCard(conversation, faqs, "faq-1", "publish-1");
        manager.submitActionCard(conversation, faqs, "faq-2", "publish-2");
        SdkInstall.settle(sdk);

        // There is one report, for publish-1, tied to the id of the suggestion message.
        assertEquals(1, server.conversations.suggestionReads.size());
        assertEquals("publish-1", server.conversations.suggestionReads.get(0).get("faq_publish_id"));
        assertEquals(suggestion.get("id"), server.conversations.suggestionReads.get(0).get("message_id"));
        assertFalse(faqs.isReadPending());
    }

    @Test
    public void faqSuggestionReadThatFailedIsSentAtTheNextPick() throws Exception {
        server.conversations.agentReply(issueId, "faq_list", "Maybe this helps");
        manager.copyConversationState(conversation, platform.createResponseParser().parseConversation(server.conversations.conversationJson(issueId)), true, null);
        FaqListMessage faqs = (FaqListMessage) conversation.entries.get(0);
        // The first pick's report fails.
        server.failNext(1);
        manager.submitActionCard(conversation, faqs, "faq-1", "publish-1");
        SdkInstall.settle(sdk);

        // The next pick resends the first pick's failed report rather than reporting its own.
        manager.submitActionCard(conversation, faqs, "faq-2", "publish-2");
        SdkInstall.settle(sdk);

        assertEquals("publish-1", server.conversations.suggestionReads.get(0).get("faq_publish_id"));
        assertFalse(faqs.isReadPending());
    }

    @Test
    public void reopenRequestIsAnsweredByReopeningTheConversation() throws Exception {
        server.conversations.agentReply(issueId, "request_reopen", "Shall we reopen this?");
        Conversation remote = platform.createResponseParser().parseConversation(server.conversations.conversationJson(issueId));
        remote.resolution = ConversationStatus.RESOLUTION_REJECTED;
        manager.copyConversationState(conversation, remote, true, null);
        ReopenRequestMessage request = (ReopenRequestMessage) conversation.entries.get(0);

        // Rejected, and the request names this conversation: it is reopened on the device.
        manager.handleAdminResponse(conversation, request, 3, issueId, false);
        SdkInstall.settle(sdk);

        assertEquals(ConversationStatus.WAITING_FOR_AGENT, conversation.resolution);
        // The second server message is the answer, since the first is the agent's request. It
        // refers to the request by key.
        Map<String, String> answer = server.conversations.open(issueId).messages.get(1);
        assertEquals("reopen", answer.get("type"));
        assertEquals(request.key, answer.get("refers"));
        // The stored request is marked handled.
        assertTrue(((ReopenRequestMessage) manager.dataStore.findMessage(request.key)).isHandled());
    }

    @Test
    public void pickedBotOptionIsSentForItsInputAndTheChoicesCleared() {
        OptionInputMessage input = new OptionInputMessage("Which sensor?", Conversations.now(), 1000L,
                new Author("bot", "Bot", Author.AuthorType.BOT),
                new FormState("input-1", true, null, new java.util.ArrayList<>(java.util.Arrays.asList(new FormState.Option("Smoke", "smoke")))));
        // The input's key, the form id and the options' key are all "input-1", so the answer
        // refers to that input.
        input.key = "input-1";
        input.conversationId = conversation.id;
        manager.dataStore.saveMessage(input);
        SelectableOptionMessage options = new SelectableOptionMessage(null, Conversations.now(), 1000L, input.author, input.optionInput,
                MessageType.ADMIN_TEXT_WITH_OPTION_INPUT);
        options.key = "input-1";

        manager.addOptionResponse(conversation, options, input.optionInput.selections.get(0), false);

        Map<String, String> answer = server.conversations.open(issueId).messages.get(0);
        assertEquals("Smoke", answer.get("body"));
        assertEquals("input-1", answer.get("refers"));
        // The stored input's choices are cleared once one is picked.
        assertTrue(((OptionInputMessage) manager.dataStore.findMessage("input-1")).optionInput.selections.isEmpty());
    }
}
