package conversation;

import app.platform.PlatformServices;
import task.Syncable;

/**
 * Gives the read state of a user's conversations.
 */
public class UserConversations {
    public final PlatformServices platform;

    public UserConversations(PlatformServices platform) {
        this.platform = platform;
    }

    public ConversationHandle getConversation(Syncable user) {
        return new UserReadState(platform, user);
    }
}
