package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.lorvelio.android.monitor1.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.messaging.Conversation;
import app.res.SdkInstall;
import chat.messages.Message;
import dynamicform.FormActivity;
import supportchat.Conversations;
import supportchat.SupportServer;
import task.Syncable;
import testsupport.SupportScreen;

@RunWith(RobolectricTestRunner.class)
public class ReadStateSyncTest {
    private final SupportServer server;

    public ReadStateSyncTest() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /** Support opened from Flutter, a conversation started on its form with "Is my hub online?", the socket connected. */
    private Conversation started(SupportScreen screens) throws Exception {
        FormActivity host = screens.openSupport();
        ((EditText) host.findViewById(R.id.hs__conversationDetail)).setText("Is my hub online?");
        host.findViewById(R.id.hs__start_new_conversation).performClick();
        screens.settle();
        // The push sent by each test only reaches the client once its socket is connected.
        SupportScreen.until(() -> server.connectedSockets() == 1);
        return screens.core().getTaskManager().getCurrentTask().getNewestConversation();
    }

    /** Once the server has the read receipt, the agent's "Yes, it is." kept after the user's message is read and no read sync is left. */
    private void readOnBothSides(SupportScreen screens, Conversation conversation) throws Exception {
        // Waits until the server has recorded exactly one read receipt for the conversation.
        SupportScreen.until(() -> server.conversations.open(conversation.tag).readAts.size() == 1);
        screens.settle();
        List<Message> kept = screens.sdk.platform.getEventCache().observeMessages(conversation.id).getValue();
        // Index 0 holds the user's message, so the agent's reply is kept second; readStatus 1
        // marks it read.
        assertEquals("Yes, it is.", kept.get(1).body);
        assertEquals(1, kept.get(1).readStatus);
        Syncable user = screens.core().getTaskManager().getCurrentTask().user;
        // No pending entry for the user means no read sync is left to send.
        assertNull(screens.sdk.platform.getPendingDao().find(user.getId()));
    }

    @Test
    public void agentReplyPushedToTheOpenScreenIsKeptAndItsReadReachesTheServer() throws Exception {
        final SupportScreen screens = new SupportScreen(server);
        final Conversation conversation = started(screens);

        // created_at is the current time, later than the user's message.
        server.push("{\"type\":\"new_message\",\"message\":{\"id\":\"m7\",\"type\":\"admin_text\",\"body\":\"Yes, it is.\",\"created_at\":\""
                + Conversations.now() + "\",\"author\":{\"id\":\"a1\",\"name\":\"Ann\",\"role\":\"agent\"}}}");

        readOnBothSides(screens, conversation);
    }

    @Test
    public void agentReplyThatComesWithTheTakeUpsStatusPushIsReadAndItsReadReachesTheServer() throws Exception {
        final SupportScreen screens = new SupportScreen(server);
        final Conversation conversation = started(screens);

        // Here the reply is only added on the server and announced by the status push, so the
        // client must fetch it itself.
        server.conversations.takeUp(conversation.tag, "42");
        server.conversations.agentReply("42", "admin_text", "Yes, it is.");
        server.push("{\"type\":\"status_changed\",\"conversation\":" + server.conversations.conversationJson("42") + "}");

        readOnBothSides(screens, conversation);
    }
}
