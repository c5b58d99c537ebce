package conversation;

import app.feed.ConversationManager;
import app.messaging.Conversation;
import app.platform.KeyValueStore;
import app.platform.PlatformServices;
import chat.messages.Message;
import core.TaskRunner;
import task.Syncable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's read state: the times up to which the user's and the conversations' messages were read,
 * kept in the SDK's preferences. Applying it marks the agent's messages up to the conversation time
 * read, on the device and on the server.
 */
public class UserReadState implements ConversationHandle {
    public final PlatformServices platform;
    public final TaskRunner core;
    public final Syncable user;
    public Long userSyncTime;
    public Long conversationSyncTime;

    /**
     * A time missing from preferences stays null; setConversationSyncTime changes only memory
     * until persist writes both values.
     */
    public UserReadState(PlatformServices platform, TaskRunner core, Syncable user) {
        this.platform = platform;
        this.core = core;
        this.user = user;
        KeyValueStore preferences = platform.getPreferences();
        this.userSyncTime = preferences.getLong("read_user_sync_" + user.getId(), null);
        this.conversationSyncTime = preferences.getLong("read_conversation_sync_" + user.getId(), null);
    }

    @Override
    public Long getUserSyncTime() {
        return userSyncTime;
    }

    @Override
    public Long getConversationSyncTime() {
        return conversationSyncTime;
    }

    @Override
    public void setConversationSyncTime(Long time) {
        conversationSyncTime = time;
    }

    @Override
    public ReadState getReadState() {
        // The returned state reads conversationSyncTime when apply runs, not when getReadState was
        // called.
        return new ReadState() {
            @Override
            public void apply() {
                // With no conversation time nothing is marked read and userSyncTime keeps its
                // value.
                if (conversationSyncTime == null) {
                    return;
                }
                ConversationManager manager = new ConversationManager(platform, core, user);
                for (Conversation conversation : platform.getEventCache().observeThreads(user.getId()).getValue()) {
                    List<Message> read = new ArrayList<>();
                    for (Message message : platform.getEventCache().observeMessages(conversation.id).getValue()) {
                        // Inclusive: a message stamped exactly at the sync time counts as read.
                        if (message.getTimestamp() <= conversationSyncTime) {
                            read.add(message);
                        }
                    }
                    conversation.setEntries(read);
                    manager.markAdminMessagesRead(conversation);
                }
                // Set only after every conversation has been marked; nothing is stored until
                // persist runs.
                userSyncTime = conversationSyncTime;
            }
        };
    }

    @Override
    public void persist() {
        KeyValueStore preferences = platform.getPreferences();
        preferences.putLong("read_user_sync_" + user.getId(), userSyncTime);
        preferences.putLong("read_conversation_sync_" + user.getId(), conversationSyncTime);
    }
}
