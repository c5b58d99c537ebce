/*
 * Presents exactly one conversation, held in the entry field, which stays null until loadEntries
 * takes the first conversation from the loader. Incoming batches are merged only into that
 * conversation, and added conversations are ignored. Paging support is left to the renderer.
 */
package app.feed;

import app.history.SingleMessageLoader;
import app.messaging.Conversation;
import app.platform.PlatformServices;
import util.AppPrefs;
import chat.messages.Message;
import core.TaskRunner;
import task.Syncable;

import java.util.Collections;
import java.util.List;

public class SinglePresenter extends EntryListPresenter {

    public Conversation entry;

    public SinglePresenter(PlatformServices context, TaskRunner core, Syncable user, SingleMessageLoader source,
                           EntryRenderer renderer) {
        super(context, core, user, source, renderer);
    }

    @Override
    public void mergeEntries(List<Conversation> conversations) {
        final int size = conversations.size();
        for (int i = 0; i < size; i++) {
            final Conversation conversation = conversations.get(i);
            // Batch conversations with a different id are dropped, not added.
            if (entry.id.equals(conversation.id)) {
                entry.entries.merge(conversation.entries);
            }
        }
    }

    @Override
    public void applyDecorators(AppPrefs<Message> prefs) {
        entry.entries.decorate(prefs);
        entry.registerEntryObservers();
    }

    @Override
    public boolean supportsPaging() {
        return renderer.canPage(entry);
    }

    @Override
    public Conversation current() {
        return entry;
    }

    @Override
    public List<Conversation> entries() {
        // Always a one-element list, which findEntry and buildItems scan.
        return Collections.singletonList(entry);
    }

    @Override
    public LoadRequest currentRequest() {
        return describe(entry);
    }

    @Override
    public Mode mode() {
        return Mode.SINGLE;
    }

    @Override
    public synchronized void loadEntries() {
        final List<Conversation> entries = source.load();
        // Only the first loaded conversation is kept, so the loader must return at least one.
        entry = entries.get(0);
        entry.createdAt = user.getId();
        for (Message message : entry.entries) {
            message.initialize(core, context);
        }
    }

    @Override
    public void refreshSelection() {
        renderer.setSelected(entry, true);
    }

    @Override
    public void addEntry(Conversation conversation) {}
}
