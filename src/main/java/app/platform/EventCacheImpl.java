package app.platform;

import android.content.Context;

import app.feed.ReadReceipt;
import app.messaging.Conversation;
import cache.EventCache;
import cache.EventCacheWritable;
import chat.messages.Message;
import chat.messages.MessageType;
import delta.ThreadDelta;
import reactive.Observable;

import util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's conversation and message store, kept in one file of the app's files folder and
 * written after each change. Stored objects are copies: a read hands out new copies, so changes
 * reach the store only through a save. Saving a conversation or message without an id gives it
 * the next local id.
 */
public class EventCacheImpl implements EventCache, EventCacheWritable {
    public final Context context;
    public final File file;
    /**
     * LinkedHashMaps keep insertion order. messages is keyed by the local id in Message.serverId.
     */
    public Map<Long, Conversation> threads = new LinkedHashMap<>();
    public Map<Long, Message> messages = new LinkedHashMap<>();
    public Map<Long, String> startTimes = new HashMap<>();
    public Map<Long, String> syncTokens = new HashMap<>();
    /**
     * The id counters start at 1 and are written with the maps, so ids are not reused after a
     * restart.
     */
    public long nextThreadId = 1;
    public long nextMessageId = 1;

    @SuppressWarnings("unchecked")
    public EventCacheImpl(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), "support_messages.ser");
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The array layout must match write(): threads, messages, startTimes, syncTokens,
                // nextThreadId, nextMessageId.
                Object[] state = (Object[]) in.readObject();
                threads = (Map<Long, Conversation>) state[0];
                messages = (Map<Long, Message>) state[1];
                startTimes = (Map<Long, String>) state[2];
                syncTokens = (Map<Long, String>) state[3];
                nextThreadId = (Long) state[4];
                nextMessageId = (Long) state[5];
            } catch (IOException | ClassNotFoundException e) {
                // readObject fails before any field is assigned, so the store keeps its empty
                // defaults.
                Logger.error("Helpshift_EventCache", "Unreadable message store, starting empty", e);
            }
        }
    }

    /**
     * Writes the whole store; called after each change.
     */
    public synchronized void write() {
        // Each change rewrites the whole file, so the cost of a write grows with the store.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // This order is what the constructor reads back; keep the two in step.
            out.writeObject(new Object[]{threads, messages, startTimes, syncTokens, nextThreadId, nextMessageId});
        } catch (IOException e) {
            Logger.error("Helpshift_EventCache", "Could not write the message store", e);
        }
    }

    public static List<Message> sorted(List<Message> list) {
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                // Oldest first. Collections.sort is stable, so messages with equal timestamps keep
                // their map order.
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
        return list;
    }

    @Override
    public synchronized Message findMessage(String id) {
        for (Message m : messages.values()) {
            // Matches the message key, not the local id. A null id finds nothing.
            if (id != null && id.equals(m.key)) {
                return m.copy();
            }
        }
        return null;
    }

    public synchronized List<Message> messagesOf(long threadId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            // conversationId is a Long; a message whose id is null belongs to no conversation.
            if (m.conversationId != null && m.conversationId == threadId) {
                list.add(m.copy());
            }
        }
        return sorted(list);
    }

    @Override
    public Observable<List<Message>> observeMessages(long threadId) {
        // The list is built from copies taken at call time.
        return new Observable<>(messagesOf(threadId));
    }

    @Override
    public synchronized void clear() {
        // Start times, sync tokens and id counters survive a clear, so new ids do not repeat
        // cleared ones.
        threads.clear();
        messages.clear();
        write();
    }

    @Override
    public synchronized Conversation findThread(String id) {
        for (Conversation c : threads.values()) {
            // name holds the issue id and tag the pre-issue id, as parseConversation sets them, so
            // either one finds the conversation.
            if (id != null && (id.equals(c.name) || id.equals(c.tag))) {
                return c.copy();
            }
        }
        return null;
    }

    @Override
    public synchronized boolean deleteAllThreads(List<Conversation> list) {
        for (Conversation c : list) {
            // Each delete writes the file on its own. The result is always true.
            deleteThread(c.id);
        }
        return true;
    }

    @Override
    public synchronized Conversation getThread(Long threadId) {
        Conversation c = threadId == null ? null : threads.get(threadId);
        return c == null ? null : c.copy();
    }

    @Override
    public synchronized void deleteThread(long threadId) {
        threads.remove(threadId);
        List<Long> ids = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.conversationId != null && m.conversationId == threadId) {
                // Messages are stored under serverId, so that is the key removed.
                ids.add(m.serverId);
            }
        }
        // Ids are collected first, because removing from the map while iterating its values would
        // throw.
        for (Long id : ids) {
            messages.remove(id);
        }
        write();
    }

    @Override
    public synchronized List<Message> queryMessages(long threadId, MessageType filter) {
        List<Message> list = new ArrayList<>();
        for (Message m : messagesOf(threadId)) {
            // Compared by identity, so a null filter selects the messages whose type is null.
            if (m.type == filter) {
                list.add(m);
            }
        }
        return list;
    }

    @Override
    public synchronized boolean hasThread(long threadId) {
        return threads.containsKey(threadId);
    }

    /**
     * Stores the conversation without its messages, which are saved on their own.
     */
    @Override
    public synchronized void saveThread(Conversation thread) {
        if (thread.id == null) {
            // The caller's object also gets the new id, so saving it again replaces the entry
            // instead of adding one.
            thread.id = nextThreadId++;
        }
        Conversation copy = new Conversation(thread);
        // Messages live only in the messages map; the stored conversation keeps none.
        copy.entries.clear();
        threads.put(thread.id, copy);
        write();
    }

    @Override
    public synchronized boolean updateThreads(Map<Conversation, ThreadDelta> map, List<Conversation> list) {
        // Each conversation is saved and written on its own. The result is always true.
        for (Conversation c : list) {
            saveThread(c);
        }
        return true;
    }

    /**
     * Per conversation, the agent's messages not yet read.
     */
    @Override
    public synchronized Map<Long, Integer> countUnread(List<Long> threadIds, String[] selectionArgs) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Long id : threadIds) {
            int count = 0;
            for (Message m : messagesOf(id)) {
                if (m.fromAdmin && m.readStatus != 1) {
                    count++;
                }
            }
            // Every id asked for gets an entry, 0 when it has no unread agent messages.
            counts.put(id, count);
        }
        return counts;
    }

    @Override
    public synchronized void updateStates(List<Conversation> list, Map<Long, ReadReceipt> map) {
        for (Conversation c : list) {
            // Saved first, so a new conversation has its id before the receipt lookup by c.id.
            saveThread(c);
            ReadReceipt receipt = map.get(c.id);
            if (receipt != null) {
                // Updated messages are stored before added ones; on a shared local id, the added
                // one is kept.
                insertMessages(receipt.updated);
                insertMessages(receipt.added);
            }
        }
    }

    /**
     * When this user's history starts (created-at text): older messages count as deleted.
     */
    @Override
    public synchronized String getTitle(long userId) {
        return startTimes.get(userId);
    }

    @Override
    public synchronized void insertThread(Conversation thread) {
        saveThread(thread);
    }

    /**
     * The messages of the given conversations.
     */
    @Override
    public synchronized List<Message> findMessagesByIds(List<Long> threadIds) {
        List<Message> list = new ArrayList<>();
        for (Long id : threadIds) {
            list.addAll(messagesOf(id));
        }
        return list;
    }

    @Override
    public synchronized void saveMessage(Message message) {
        if (message.serverId == null) {
            // The caller's message keeps the new id, so a later save replaces the stored copy.
            message.serverId = nextMessageId++;
        }
        // A copy is stored, so later changes to the caller's object reach the store only through
        // another save.
        messages.put(message.serverId, message.copy());
        write();
    }

    @Override
    public synchronized void deleteMessage(long messageId) {
        messages.remove(messageId);
        write();
    }

    /**
     * The conversations (without their messages) of the user with this local id.
     */
    @Override
    public synchronized Observable<List<Conversation>> observeThreads(long userId) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : threads.values()) {
            if (c.createdAt == userId) {
                list.add(c.copy());
            }
        }
        return new Observable<>(list);
    }

    @Override
    public synchronized boolean insertMessages(List<Message> list) {
        for (Message m : list) {
            saveMessage(m);
        }
        return true;
    }

    @Override
    public synchronized void updateTime(Long threadId, long time) {
        // Changes the stored object in place. For an unknown id nothing changes and no write
        // happens.
        Conversation c = threads.get(threadId);
        if (c != null) {
            c.updatedAt = time;
            write();
        }
    }

    /**
     * Per conversation, the number of its messages.
     */
    @Override
    public synchronized Map<Long, Integer> countByIds(List<Long> threadIds) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Long id : threadIds) {
            counts.put(id, messagesOf(id).size());
        }
        return counts;
    }

    @Override
    public synchronized void updateThread(Conversation thread) {
        saveThread(thread);
    }

    @Override
    public synchronized void removeThread(Conversation thread) {
        deleteThread(thread.id);
    }

    /**
     * The conversation created with this request key.
     */
    @Override
    public synchronized Conversation findThreadByKey(String threadKey) {
        for (Conversation c : threads.values()) {
            // Matches the request key kept in Conversation.extra; a null key finds nothing.
            if (threadKey != null && threadKey.equals(c.extra)) {
                return c.copy();
            }
        }
        return null;
    }

    /**
     * Local id of the conversation's newest message, or null.
     */
    @Override
    public synchronized Long getLatestId(long threadId) {
        List<Message> list = messagesOf(threadId);
        // messagesOf sorts oldest first, so the last entry is the newest.
        return list.isEmpty() ? null : list.get(list.size() - 1).serverId;
    }

    @Override
    public synchronized String getSyncToken(long userId) {
        return syncTokens.get(userId);
    }
}
