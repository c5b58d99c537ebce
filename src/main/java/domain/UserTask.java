package domain;

import java.util.ArrayList;
import java.util.List;

import app.feed.ConversationManager;
import app.feed.EntryListPresenter;
import app.feed.HistoryPresenter;
import app.feed.SinglePresenter;
import app.history.ServerLoader;
import app.history.SingleMessageLoader;
import app.history.TokenRefresher;
import app.messaging.Conversation;
import app.platform.PlatformServices;
import core.TaskRunner;
import events.EventHandler;
import feed.LoaderStore;
import task.Syncable;
import task.TaskStatus;

/**
 * The work of the current SDK user: the conversations loaded for it, its profile, and the
 * presenters of its conversation screens.
 */
public class UserTask implements LoaderStore {
    public final PlatformServices platform;
    public final TaskRunner core;
    public final Syncable user;
    public final EventHandler eventHandler = new EventHandler();
    public final List<Conversation> conversations = new ArrayList<>();

    public UserTask(PlatformServices platform, TaskRunner core, Syncable user) {
        this.platform = platform;
        this.core = core;
        this.user = user;
        // The user's conversations saved on the device: the history's newest page, the open one last.
        EntryListPresenter saved = createPresenter(false, null);
        saved.loadEntries();
        // The list runs oldest first: index 0 is the oldest, and the last entry the newest.
        conversations.addAll(saved.entries());
    }

    @Override
    public synchronized void storeConversations(List<Conversation> loaded) {
        ConversationManager manager = new ConversationManager(platform, core, user);
        // Copied before clearing, so the instances an open screen holds can still be matched.
        List<Conversation> held = new ArrayList<>(conversations);
        conversations.clear();
        for (Conversation conversation : loaded) {
            // A conversation with a local id is kept as given.
            Conversation kept = conversation;
            // One the server sent (no local id) is kept as the device's others are: in its stored copy, if there is one,
            // or in the one the task holds (an open screen's), which takes it as a status push does.
            if (conversation.id == null) {
                // Looked up by tag when present, otherwise by name.
                kept = manager.dataStore.findThread(conversation.tag != null ? conversation.tag : conversation.name);
                // The held instance replaces the stored copy, so an open screen sees the update; a
                // null lookup matches nothing.
                for (Conversation open : held) {
                    if (kept != null && kept.id.equals(open.id)) {
                        kept = open;
                    }
                }
                // A stored copy not held, or a new one, is saved, given its messages and prepared.
                if (!held.contains(kept)) {
                    kept = kept != null ? kept : new Conversation(conversation);
                    kept.createdAt = user.getId();
                    // Saved before its messages are read by kept.id.
                    manager.dataStore.saveThread(kept);
                    kept.setEntries(manager.dataStore.observeMessages(kept.id).getValue());
                    manager.prepare(kept);
                }
                manager.copyConversationState(kept, conversation, true, null);
                // Saved again to keep the state just copied from the server.
                manager.dataStore.saveThread(kept);
            }
            conversations.add(kept);
        }
    }

    /** Marks the user's sync work done. */
    public void complete() {
        user.status = TaskStatus.COMPLETED;
        platform.getTraceRepository().saveTrace(user);
    }

    /** The newest conversation loaded for the user, or null. */
    public synchronized Conversation getNewestConversation() {
        return conversations.isEmpty() ? null : conversations.get(conversations.size() - 1);
    }

    /** The oldest conversation loaded for the user, or null. */
    public synchronized Conversation getOldestConversation() {
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    public void updateUserProfile(String name, String email, String userId) {
        user.name = name;
        user.email = email;
        user.userId = userId;
        // Saved at once, so the profile survives even without a flush.
        platform.getTraceRepository().saveTrace(user);
    }

    /**
     * The presenter of the user's conversation history, or of the one conversation with the given
     * id.
     */
    public EntryListPresenter createPresenter(boolean readOnly, Long conversationId) {
        // This task is the refresher's LoaderStore, so fetched conversations come back through
        // storeConversations.
        TokenRefresher refresher = new TokenRefresher(platform, core, user, this);
        // A null id gives the history presenter; both loaders use a page size of 100.
        if (conversationId != null) {
            return new SinglePresenter(platform, core, user, new SingleMessageLoader(platform, user, conversationId, refresher, 100),
                    new ConversationManager(platform, core, user));
        }
        return new HistoryPresenter(platform, core, user, new ServerLoader(platform, user, refresher, 100),
                new ConversationManager(platform, core, user));
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public synchronized int getConversationCount() {
        return conversations.size();
    }
}
