package app.history;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelio.android.monitor1.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.adapter.ChatAdapter;
import app.feed.ConversationManager;
import app.messaging.Conversation;
import app.res.SdkInstall;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;
import conversation.ChatFragment;
import dates.DateFormatter;
import dynamicform.FormActivity;
import status.ConversationStatus;
import supportchat.SupportServer;
import task.Syncable;
import testsupport.SupportScreen;

@RunWith(RobolectricTestRunner.class)
public class HistoryPagingTest {
    private final SupportServer server;

    public HistoryPagingTest() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /** A conversation the server sent before, with the agent's messages a second apart, as the SDK keeps it. */
    private static void kept(SupportScreen screens, String id, long time, ConversationStatus status, String... bodies) {
        Syncable user = screens.core().getTaskManager().getCurrentTask().user;
        ConversationManager manager = new ConversationManager(screens.sdk.platform, screens.core(), user);
        Conversation c = new Conversation(null, status, DateFormatter.server().format(new java.util.Date(time)), time, null, null, null, "issue", null);
        c.name = id;
        c.createdAt = user.getId();
        manager.dataStore.saveThread(c);
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < bodies.length; i++) {
            long at = time + i * 1000;
            Message m = new Message(bodies[i], DateFormatter.server().format(new java.util.Date(at)), at,
                    new Author("a", "Agent", Author.AuthorType.AGENT), true, MessageType.ADMIN_TEXT);
            m.key = id + "-" + i;
            messages.add(m);
        }
        manager.mergeMessages(c, true, messages, null);
    }

    private static List<String> bodies(List<Message> shown) {
        List<String> bodies = new ArrayList<>();
        for (Message m : shown) {
            if (m.type == MessageType.ADMIN_TEXT) {
                bodies.add(m.body);
            }
        }
        return bodies;
    }

    @Test
    public void reachingTheTopOfTheConversationLoadsThePreviousOnesAboveIt() throws Exception {
        SupportScreen screens = new SupportScreen(server);
        long day = 86400000L;
        long now = System.currentTimeMillis();
        kept(screens, "1", now - 3 * day, ConversationStatus.RESOLUTION_ACCEPTED, "a1", "a2");
        kept(screens, "2", now - 2 * day, ConversationStatus.RESOLUTION_ACCEPTED, "b1", "b2");
        kept(screens, "3", now - day, ConversationStatus.WAITING_FOR_AGENT, "c1", "c2");
        screens.restart();
        FormActivity host = screens.openSupport();
        ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        assertEquals(List.of("c1", "c2"), bodies(screen.presenter.messages));

        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        SupportScreen.layout(list);
        screens.settle();

        assertEquals(List.of("a1", "a2", "b1", "b2", "c1", "c2"), bodies(screen.presenter.messages));
        // Nothing older is left: reaching the top again loads nothing and the history row is gone.
        SupportScreen.layout(list);
        screens.settle();
        assertEquals(6, bodies(screen.presenter.messages).size());
        assertEquals(0, ((ChatAdapter) list.getAdapter()).getHeaderCount());
    }
}
