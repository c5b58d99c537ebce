package app.history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.feed.EntryRenderer;
import app.feed.HistoryPresenter;
import app.messaging.Conversation;
import app.platform.AppPlatform;
import cache.EventCache;
import chat.ChatView;
import chat.messages.Author;
import chat.messages.Message;
import chat.messages.MessageType;
import core.TaskRunner;
import dates.DateFormatter;
import errors.ErrorInfo;
import status.ConversationStatus;
import task.Syncable;
import util.ObservableList;

@RunWith(RobolectricTestRunner.class)
public class HistoryPagingTest {
    private final AppPlatform platform = new AppPlatform(RuntimeEnvironment.getApplication(), "app_1", "1.0", "key");
    private final TaskRunner core = new TaskRunner(platform);
    private final Syncable user = new Syncable(7L, "u7", "d7", null, null);
    private final EventCache store = platform.getEventCache();
    private final List<List<Conversation>> shown = new ArrayList<>();

    private Conversation stored(long time, ConversationStatus status, String... bodies) {
        String createdAt = DateFormatter.server().format(new java.util.Date(time));
        Conversation c = new Conversation(null, status, createdAt, time, null, null, null, "issue", null);
        c.createdAt = user.getId();
        store.saveThread(c);
        for (int i = 0; i < bodies.length; i++) {
            long at = time + i * 1000;
            Message m = new Message(bodies[i], DateFormatter.server().format(new java.util.Date(at)), at,
                    new Author("a", "Agent", Author.AuthorType.AGENT), true, MessageType.ADMIN_TEXT);
            m.conversationId = c.id;
            store.saveMessage(m);
        }
        return c;
    }

    private static List<String> bodies(List<Conversation> conversations) {
        List<String> bodies = new ArrayList<>();
        for (Conversation c : conversations) {
            for (Message m : c.entries) {
                bodies.add(m.body);
            }
        }
        return bodies;
    }

    @Test
    public void olderConversationsArePagedInFrontOfTheLoadedOnes() {
        stored(1000000L, ConversationStatus.RESOLUTION_ACCEPTED, "a1", "a2");
        stored(2000000L, ConversationStatus.RESOLUTION_ACCEPTED, "b1", "b2");
        stored(3000000L, ConversationStatus.WAITING_FOR_AGENT, "c1", "c2");
        HistoryPresenter presenter = new HistoryPresenter(platform, core, user,
                new ServerLoader(platform, user, new TokenRefresher(platform, core, user, null), 4), new EntryRenderer() {
                    @Override public boolean isExpanded(Conversation conversation) { return false; }
                    @Override public void render(Conversation conversation, ObservableList<Message> entries, boolean expanded) { }
                    @Override public void prepare(Conversation conversation) { }
                    @Override public void setSelected(Conversation conversation, boolean selected) { }
                    @Override public boolean canPage(Conversation conversation) { return true; }
                });

        presenter.loadEntries();
        assertEquals(List.of("b1", "b2", "c1", "c2"), bodies(presenter.entries()));

        presenter.attach(new ChatView() {
            @Override public void displayError(ErrorInfo error) { }
            @Override public void setLoading(boolean loading) { }
            @Override public void pageStarted() { }
            @Override public void pageEnded() { }
            @Override public void refreshView() { }
            @Override public boolean isBusy() { return false; }
            @Override public void beginUpdate() { }
            @Override public void showEntries(List<Conversation> entries, boolean more) { shown.add(entries); }
            @Override public void showStart() { }
            @Override public void showLoadError() { }
        });
        presenter.startLoad();

        assertEquals(List.of("a1", "a2"), bodies(shown.get(0)));
        assertEquals(List.of("a1", "a2", "b1", "b2", "c1", "c2"), bodies(presenter.entries()));

        // Nothing older is left: the next page is empty and ends the load.
        presenter.startLoad();
        assertEquals(0, shown.get(1).size());
    }
}
