/*
 * Declares the persistence contract for messages and conversations, addressed by string id,
 * numeric thread or message id, or thread key. Reads return single objects, lists, count maps
 * keyed by id, or reactive Observables of lists. Writes cover inserting, saving, updating and
 * deleting single threads and messages, plus batch updates that pair each conversation with a
 * ThreadDelta or a ReadReceipt, and a full clear.
 */
package app.store;

import app.feed.ReadReceipt;
import app.messaging.Conversation;
import chat.messages.Message;
import chat.messages.MessageType;
import delta.ThreadDelta;
import reactive.Observable;

import java.util.List;
import java.util.Map;

public interface MessageStore {
    Message findMessage(String id);

    Observable<List<Message>> observeMessages(long threadId);

    void clear();

    Conversation findThread(String id);

    boolean deleteAllThreads(List<Conversation> threads);

    /**
     * Takes a boxed Long, unlike the other thread-id methods, so callers can pass a null id.
     */
    Conversation getThread(Long threadId);

    void deleteThread(long threadId);

    List<Message> queryMessages(long threadId, MessageType filter);

    boolean hasThread(long threadId);

    void saveThread(Conversation thread);

    boolean updateThreads(Map<Conversation, ThreadDelta> map, List<Conversation> threads);

    Map<Long, Integer> countUnread(List<Long> threadIds, String[] selectionArgs);

    void updateStates(List<Conversation> threads, Map<Long, ReadReceipt> map);

    String getTitle(long threadId);

    void insertThread(Conversation thread);

    List<Message> findMessagesByIds(List<Long> messageIds);

    void saveMessage(Message message);

    void deleteMessage(long messageId);

    Observable<List<Conversation>> observeThreads(long threadId);

    boolean insertMessages(List<Message> messages);

    void updateTime(Long messageId, long time);

    Map<Long, Integer> countByIds(List<Long> messageIds);

    void updateThread(Conversation thread);

    void removeThread(Conversation thread);

    Conversation findThreadByKey(String threadKey);

    Long getLatestId(long threadId);
}
