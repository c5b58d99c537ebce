package conversation;

import app.messaging.Conversation;
import app.platform.KeyValueStore;
import app.platform.PlatformServices;
import chat.messages.Message;
import task.Syncable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's read state: the times up to which the server said the user's and the conversations'
 * messages were read, kept in the SDK's preferences. Applying it marks the agent's messages up to
 * the conversation time read on the device.
 */
public class UserReadState implements ConversationHandle {
    public final PlatformServices platform;
    public final Syncable user;
    public Long userSyncTime;
    public Long conversationSyncTime;

    public UserReadState(PlatformServices platform, Syncable user) {
        this.platform = platform;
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
        return new ReadState() {
            @Override
            public void apply() {
                if (conversationSyncTime == null) {
                    return;
                }
                List<Message> read = new ArrayList<>();
                for (Conversation conversation : platform.getEventCache().observeThreads(user.getId()).getValue()) {
                    for (Message message : platform.getEventCache().observeMessages(conversation.id).getValue()) {
                        if (message.fromAdmin && message.readStatus != 1 && message.getTimestamp() <= conversationSyncTime) {
                            message.readStatus = 1;
                            message.read = true;
                            read.add(message);
                        }
                    }
                }
                platform.getEventCache().insertMessages(read);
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
