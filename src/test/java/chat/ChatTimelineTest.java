package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.platform.AppPlatform;
import chat.messages.Author;
import chat.messages.Banner;
import chat.messages.SenderDivider;
import chat.messages.Message;
import chat.messages.MessageType;
import chat.messages.DateSeparator;
import core.TaskRunner;
import dates.DateFormatter;
import senders.SenderInfo;

@RunWith(RobolectricTestRunner.class)
public class ChatTimelineTest {
    /**
     * 24 * 60 * 60 * 1000 ms.
     */
    private static final long DAY = 86400000L;
    private final AppPlatform platform = new AppPlatform(RuntimeEnvironment.getApplication(), "app_1", "1.0", "key");
    private final TaskRunner sdk = new TaskRunner(platform);
    /**
     * A fixed epoch time keeps the formatted day text stable from run to run.
     */
    private final long start = 1700000000000L;

    private Message message(String body, long senderId, long time) {
        Message m = new Message(body, null, time, new Author(String.valueOf(senderId), "s" + senderId, Author.AuthorType.AGENT), true, MessageType.ADMIN_TEXT);
        // senderId is set apart from the Author's id. The dividers asserted below follow this
        // field.
        m.senderId = senderId;
        return m;
    }

    private static List<String> bodies(List<Message> items) {
        List<String> bodies = new ArrayList<>();
        for (Message m : items) {
            // Banners have no body of their own, so separators and dividers appear in the list
            // under their class names.
            bodies.add(m instanceof Banner ? m.getClass().getSimpleName() : m.body);
        }
        return bodies;
    }

    private static TimelineListener listener(final CountDownLatch loaded) {
        return new TimelineListener() {
            @Override public void onItemsChanged() { }
            @Override public void onRefreshDone() { }
            @Override public void onItemsAdded() { }
            // Only onLoadFinished counts down, so a test can wait for work that finishes on the
            // executor.
            @Override public void onLoadFinished() { loaded.countDown(); }
            @Override public void onRangeChanged(int start, int count) { }
            @Override public void onRangeInserted(int start, int count) { }
        };
    }

    @Test
    public void itemsAreOrderedWithSeparatorsBetweenSenders() {
        ChatTimeline timeline = new ChatTimeline(platform, sdk);
        List<SenderInfo> senders = Arrays.asList(new SenderInfo(2, 0, "Bot", start), new SenderInfo(1, 0, "Agent", start));
        Message first = message("first", 1, start);
        Message unknownSender = message("unknown", 99, start + 60000);
        Message second = message("second", 2, start + 120000);
        Message nextDay = message("next day", 1, start + DAY);
        // The messages are passed out of time order. Sender 99 is not in the sender list but still
        // gets its own group.
        timeline.setData(senders, new ArrayList<>(Arrays.asList(nextDay, second, first, unknownSender)), false, listener(new CountDownLatch(1)));

        // Every change of sender adds a SenderDivider and a fresh DateSeparator, even on the same
        // day.
        assertEquals(Arrays.asList("DateSeparator", "first", "SenderDivider", "DateSeparator", "unknown",
                "SenderDivider", "DateSeparator", "second", "SenderDivider", "DateSeparator", "next day"), bodies(timeline.getItems()));
        assertEquals(DateFormatter.dayFormat.format(new Date(start)), ((DateSeparator) timeline.getItems().get(0)).dayText);
        assertTrue(timeline.getItems().get(2) instanceof SenderDivider);
    }

    @Test
    public void laterItemIsInsertedInPlaceOnTheExecutor() throws Exception {
        ChatTimeline timeline = new ChatTimeline(platform, sdk);
        CountDownLatch loaded = new CountDownLatch(1);
        timeline.setData(Arrays.asList(new SenderInfo(1, 0, "Agent", start)), new ArrayList<>(Arrays.asList(
                message("first", 1, start), message("second", 1, start + 120000), message("next day", 1, start + DAY))), false, listener(loaded));

        // start + 30000 falls between "first" (start) and "second" (start + 120000). The sender is
        // the same, so no divider is added.
        timeline.addOrUpdateItem(message("earlier", 1, start + 30000));

        // The insert happens off the test thread, so items are read only after onLoadFinished. The
        // 10 s limit stops a hang.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("DateSeparator", "first", "earlier", "second", "DateSeparator", "next day"), bodies(timeline.getItems()));
    }
}
