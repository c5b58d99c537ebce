package app.sync;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.messaging.Conversation;
import app.res.SdkCore;
import app.res.SdkInstall;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;
import core.Task;
import status.ConversationStatus;
import supportchat.SupportServer;
import task.Syncable;

@RunWith(RobolectricTestRunner.class)
public class ReadStateSyncTest {
    private final SupportServer server;
    private final List<String> transitions = new ArrayList<>();

    public ReadStateSyncTest() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    @Test
    public void readTimeFromTheServerIsQueuedThenAppliedToTheAgentsMessages() throws Exception {
        SdkCore sdk = SdkInstall.start(server, "key-1");
        final core.TaskRunner core = sdk.component.component;
        Syncable user = core.getTaskManager().getCurrentTask().user;
        Conversation conversation = new Conversation(null, ConversationStatus.WAITING_FOR_AGENT, "", 0, null, null, null, "issue", null);
        conversation.createdAt = user.getId();
        sdk.platform.getEventCache().saveThread(conversation);
        Message agent = new Message("Hi", "", 5000, new Author("a", "Agent", Author.AuthorType.AGENT), true, MessageType.ADMIN_TEXT);
        agent.conversationId = conversation.id;
        sdk.platform.getEventCache().saveMessage(agent);

        new ReadStateUpdater(sdk.platform, core).markRead(user, null, 6000L);
        assertEquals(TaskStatus.PENDING, sdk.platform.getNetworkInfo().find(user.getId()).status);

        TaskRunner runner = new TaskRunner(sdk.platform, core, user, new TaskRunner.StatusListener() {
            @Override
            public void onStatusChanged(Syncable s, TaskStatus from, TaskStatus to) {
                transitions.add(from + ">" + to);
            }
        });
        runner.start();
        final CountDownLatch done = new CountDownLatch(1);
        core.execute(new Task() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        assertEquals(1, sdk.platform.getEventCache().observeMessages(conversation.id).getValue().get(0).readStatus);
        assertEquals(TaskStatus.COMPLETED, runner.currentStatus());
        assertEquals(List.of("PENDING>IN_PROGRESS", "IN_PROGRESS>COMPLETED"), transitions);
    }
}
