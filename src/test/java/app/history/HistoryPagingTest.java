package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.SupportScreen.forgetFileProviderRoots;
import static testsupport.SupportScreen.shows;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import chat.messages.AttachmentMessage;
import chat.messages.Author;
import chat.messages.FileAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.MessageType;
import chat.messages.TextMessage;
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

    /**
     * A conversation the server sent before, with the agent's messages (the user's where the body starts with "u") a second apart, as the SDK
     * keeps it; a body naming a file is the agent's image (.jpg, 130 KB) or file (.pdf, 110 KB) of that name, which the server serves.
     */
    private void kept(SupportScreen screens, String id, long time, ConversationStatus status, String... bodies) {
        Syncable user = screens.core().getTaskManager().getCurrentTask().user;
        ConversationManager manager = new ConversationManager(screens.sdk.platform, screens.core(), user);
        Conversation c = new Conversation(null, status, DateFormatter.server().format(new java.util.Date(time)), time, null, null, null, "issue", null);
        c.name = id;
        c.createdAt = user.getId();
        manager.dataStore.saveThread(c);
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < bodies.length; i++) {
            // Each message is one second, 1000 ms, after the one before.
            long at = time + i * 1000;
            String createdAt = DateFormatter.server().format(new java.util.Date(at));
            Author agent = new Author("a", "Agent", Author.AuthorType.AGENT);
            String url = "http://" + server.domain() + "/attachments/" + bodies[i];
            // A "u" prefix is checked first. 133_120 bytes is 130 × 1024, shown as 130 KB, and
            // 112_640 bytes is 110 KB.
            Message m = bodies[i].startsWith("u") ? new TextMessage(bodies[i], createdAt, at, new Author("u", "User", Author.AuthorType.LOCAL_USER))
                    : bodies[i].endsWith(".jpg") ? new ImageAttachmentMessage(bodies[i], createdAt, at, agent, "image/jpeg", url, bodies[i], null, 133_120)
                    : bodies[i].endsWith(".pdf") ? new FileAttachmentMessage(bodies[i], createdAt, at, agent, "application/pdf", url, bodies[i], 112_640)
                    : new Message(bodies[i], createdAt, at, agent, true, MessageType.ADMIN_TEXT);
            if (m instanceof AttachmentMessage) {
                // The server serves zeroed bytes of the declared size, so the download progress
                // counts up to that size.
                server.putAttachment(bodies[i], ((AttachmentMessage) m).contentType, new byte[(int) ((AttachmentMessage) m).size]);
            }
            // Keys such as "2-5" are unique across all kept conversations.
            m.key = id + "-" + i;
            messages.add(m);
        }
        manager.mergeMessages(c, true, messages, null);
    }

    private static List<String> bodies(List<Message> shown) {
        List<String> bodies = new ArrayList<>();
        for (Message m : shown) {
            // Only the agent's text counts. User text, attachments and the rows placed between
            // messages are left out.
            if (m.type == MessageType.ADMIN_TEXT) {
                bodies.add(m.body);
            }
        }
        return bodies;
    }

    @Test
    public void reachingTheTopOfTheConversationLoadsThePreviousOnesAboveItWhileTheListStaysWhereItWas() throws Exception {
        SupportScreen screens = new SupportScreen(server);
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // There are three conversations a day apart, oldest first. Only the newest is still open.
        kept(screens, "1", now - 3 * day, ConversationStatus.RESOLUTION_ACCEPTED, "a1", "a2");
        kept(screens, "2", now - 2 * day, ConversationStatus.RESOLUTION_ACCEPTED, "b1", "b2");
        String[] current = current();
        kept(screens, "3", now - day, ConversationStatus.WAITING_FOR_AGENT, current);
        // The restart makes the screen read the kept conversations from the store.
        screens.restart();
        FormActivity host = screens.openSupport();
        ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        // At first only the open conversation shows.
        assertEquals(List.of(current), bodies(screen.presenter.messages));

        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // One page brings both older conversations above c1.
        pageIn(screens, screen, list, "c1");
        assertEquals(List.of("a1", "a2", "b1", "b2", "c1"), bodies(screen.presenter.messages).subList(0, 5));
        // Nothing older is left: reaching the top again loads nothing and the history row is gone.
        list.scrollToPosition(0);
        SupportScreen.layout(list);
        screens.settle();
        // The 16 messages are a1, a2, b1, b2 and c1 to c12.
        assertEquals(16, bodies(screen.presenter.messages).size());
        assertEquals(0, ((ChatAdapter) list.getAdapter()).getHeaderCount());

        // A reply goes in at the end, and the list scrolls to it.
        ((EditText) host.findViewById(R.id.hs__messageText)).setText("Still offline");
        host.findViewById(R.id.hs__sendMessageBtn).performClick();
        screens.settle();
        SupportScreen.layout(list);
        // The new reply's row, the last item, must be in view.
        assertEquals(list.getAdapter().getItemCount() - 1, rows.findLastVisibleItemPosition());
    }

    /** The twelve messages of the conversation shown first, c1 to c12: more than a screen. */
    private static String[] current() {
        String[] current = new String[12];
        for (int i = 0; i < current.length; i++) {
            current[i] = "c" + (i + 1);
        }
        return current;
    }

    /**
     * The user scrolls up to the first message shown, more than a screen above the last, and a page of older
     * messages loads above it; the list stays where the user was: that message, at the top before, is still in view.
     */
    private static void pageIn(SupportScreen screens, ChatFragment screen, RecyclerView list, String firstShown) throws InterruptedException {
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Reaching the top starts the load. The second layout places the rows that the load
        // inserted.
        list.scrollToPosition(0);
        SupportScreen.layout(list);
        screens.settle();
        SupportScreen.layout(list);
        int first = indexOf(screen.presenter.messages, firstShown);
        // first > 0 shows that messages were inserted above it.
        assertTrue(first > 0);
        assertTrue(rows.findFirstVisibleItemPosition() <= first && first <= rows.findLastVisibleItemPosition());
    }

    @Test
    public void aPageWhoseLastMessageIsTheUsersAboveTheAgentsFirstLeavesTheListWhereItWas() throws Exception {
        SupportScreen screens = new SupportScreen(server);
        long now = System.currentTimeMillis();
        // The older conversation ends with the user's u2 directly above the agent's c1.
        kept(screens, "1", now - 86400000L, ConversationStatus.RESOLUTION_ACCEPTED, "a1", "u1", "a2", "u2");
        String[] current = current();
        kept(screens, "2", now - 3600000L, ConversationStatus.WAITING_FOR_AGENT, current);
        screens.restart();
        FormActivity host = screens.openSupport();

        pageIn(screens, (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container),
                host.findViewById(R.id.hs__messagesList), "c1");
    }

    @Test
    public void pagesOfTheConversationShowAtEachJoinTheRowsShownBetweenTwoSuchMessagesInsideAPage() throws Exception {
        SupportScreen screens = new SupportScreen(server);
        // Even indexes and index 17 are the agent's, so a17, a18 and a19 run together. That gives
        // 109 + 1 = 110 agent messages.
        String[] bodies = new String[218];
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = (i % 2 == 0 || i == 17 ? "a" : "u") + (i + 1);
        }
        long day = 86400000L;
        // This is noon UTC of the previous day. The 218 messages span under four minutes, so all
        // fall on one UTC day.
        kept(screens, "1", System.currentTimeMillis() / day * day - day / 2, ConversationStatus.WAITING_FOR_AGENT, bodies);
        screens.restart();
        FormActivity host = screens.openSupport();
        ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        List<Message> shown = screen.presenter.messages;

        // The screen opens on the newest 100 messages, a119 to u218; the page of a19 to u118 joins above a119, at a
        // change of sender, then the page of a1 to a18 joins above a19, between two of the agent's messages.
        pageIn(screens, screen, host.findViewById(R.id.hs__messagesList), "a119");
        // The join between pages at a change of sender must show the same rows as a119 to u120
        // inside a page.
        assertEquals(between(shown, "a119", "u120"), between(shown, "u118", "a119"));
        pageIn(screens, screen, host.findViewById(R.id.hs__messagesList), "a19");
        // The join between two agent messages must match a17 to a18 inside a page.
        assertEquals(between(shown, "a17", "a18"), between(shown, "a18", "a19"));
        // Each of the agent's 110 messages shows once.
        assertEquals(110, bodies(shown).size());
    }

    @Test
    public void imageAndFileInOlderPagesShowTheirProgressInTheirRowsThenTheImageAndTheImagesButtonGoesWhileItDownloads() throws Exception {
        // The slowed downloads keep the progress states visible long enough to be checked.
        server.attachmentRate = 100_000;
        forgetFileProviderRoots();
        SupportScreen screens = new SupportScreen(server);
        long now = System.currentTimeMillis();
        kept(screens, "1", now - 2 * 86400000L, ConversationStatus.RESOLUTION_ACCEPTED, "a1", "manual.pdf");
        // hub.jpg then c1 to c100: the first 100 messages shown are c1 to c100, so hub.jpg comes
        // with the next page.
        String[] bodies = new String[101];
        bodies[0] = "hub.jpg";
        for (int i = 1; i < bodies.length; i++) {
            bodies[i] = "c" + i;
        }
        kept(screens, "2", now - 3600000L, ConversationStatus.WAITING_FOR_AGENT, bodies);
        screens.restart();
        FormActivity host = screens.openSupport();
        ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        List<Message> shown = screen.presenter.messages;
        // A page of the open conversation brings its image, the next the older conversation with its file.
        pageIn(screens, screen, list, "c1");
        // The second page is the older conversation, with manual.pdf above hub.jpg.
        pageIn(screens, screen, list, "hub.jpg");

        row(list, shown, "hub.jpg").findViewById(R.id.download_button).performClick();
        SupportScreen.until(() -> {
            View downloading = row(list, shown, "hub.jpg");
            return shows(downloading, R.id.download_attachment_progressbar) && !shows(downloading, R.id.download_button)
                    && ((TextView) downloading.findViewById(R.id.attachment_file_size)).getText().toString().matches("\\d+ KB/130 KB");
        });
        // The progress container goes once the image has downloaded.
        SupportScreen.until(() -> !shows(row(list, shown, "hub.jpg"), R.id.download_progressbar_container));
        // The file starts downloading on a tap of its attachment container, not of a download
        // button.
        row(list, shown, "manual.pdf").findViewById(R.id.attachment_container).performClick();
        SupportScreen.until(() -> shows(row(list, shown, "manual.pdf"), R.id.download_attachment_progressbar));
        SupportScreen.until(() -> !shows(row(list, shown, "manual.pdf"), R.id.download_attachment_progressbar));
        forgetFileProviderRoots();
    }

    /** The row of the message with that body, scrolled into view. */
    private static View row(RecyclerView list, List<Message> shown, String body) {
        // Adapter positions are offset by the header rows above the messages.
        int position = ((ChatAdapter) list.getAdapter()).getHeaderCount() + indexOf(shown, body);
        list.scrollToPosition(position);
        SupportScreen.layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows the list shows between two messages, each with its day: a day separator, or the divider between senders. */
    private static List<String> between(List<Message> shown, String above, String below) {
        List<String> rows = new ArrayList<>();
        int i = indexOf(shown, above);
        // The pre-increment starts after the row above. The loop runs past the end if the row
        // below never follows.
        while (!below.equals(shown.get(++i).body)) {
            rows.add(shown.get(i).getClass().getSimpleName() + " " + shown.get(i).body);
        }
        return rows;
    }

    /** The position in the list of the first message with that body. */
    private static int indexOf(List<Message> shown, String body) {
        int i = 0;
        // The body must be present, or the loop runs off the end of the list.
        while (!body.equals(shown.get(i).body)) {
            i++;
        }
        return i;
    }
}
