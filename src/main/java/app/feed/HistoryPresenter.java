/*
 * Keeps the conversations in a list whose last element is the current conversation and whose first
 * element describes the next page request. loadEntries replaces the list from the server loader
 * and initialises every message. Later batches arrive through mergeEntries, which folds them into
 * conversations already known by id and prepends unknown ones. The methods that read or change the
 * list are synchronized on the presenter.
 */
package app.feed;

import app.history.ServerLoader;
import app.messaging.Conversation;
import app.platform.PlatformServices;
import util.AppPrefs;
import util.CollectionUtils;
import chat.messages.Message;
import core.TaskRunner;
import task.Syncable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryPresenter extends EntryListPresenter {

    public List<Conversation> history = new ArrayList<>();

    public HistoryPresenter(PlatformServices context, TaskRunner core, Syncable user, ServerLoader source,
                            EntryRenderer renderer) {
        super(context, core, user, source, renderer);
    }

    // Merges into known entries by id; unknown ones are prepended
    @Override
    public synchronized void mergeEntries(List<Conversation> conversations) {
        // Index of the existing conversations by id, built once before the batch is scanned.
        final Map<Long, Conversation> map = new HashMap<>();
        for (Conversation conversation : history) {
            map.put(conversation.id, conversation);
        }
        final List<Conversation> fresh = new ArrayList<>();
        final int size = conversations.size();
        for (int i = 0; i < size; i++) {
            final Conversation conversation = conversations.get(i);
            final Conversation existing = map.get(conversation.id);
            if (existing != null) {
                existing.entries.merge(conversation.entries);
            } else {
                fresh.add(conversation);
            }
        }
        if (!CollectionUtils.isEmpty(fresh)) {
            // Unknown conversations keep their batch order and go in front: with history [c] and
            // fresh [a, b], the result is [a, b, c], so c stays current.
            history.addAll(0, fresh);
        }
    }

    @Override
    public synchronized void applyDecorators(AppPrefs<Message> prefs) {
        for (Conversation entry : history) {
            entry.entries.decorate(prefs);
            entry.registerEntryObservers();
        }
    }

    @Override
    public synchronized Conversation current() {
        // The last element is current, so an empty history makes this throw
        // IndexOutOfBoundsException; callers such as attach need a loaded history.
        return history.get(history.size() - 1);
    }

    @Override
    public synchronized List<Conversation> entries() {
        // Returns a copy, so callers can iterate without holding the lock while merges run.
        return new ArrayList<>(history);
    }

    @Override
    public synchronized LoadRequest currentRequest() {
        if (!CollectionUtils.isEmpty(history)) {
            // Paging requests are described from the oldest (first) conversation, which is also
            // where mergeEntries puts new ones.
            final Conversation first = history.get(0);
            return describe(first);
        }
        return null;
    }

    @Override
    public Mode mode() {
        return Mode.HISTORY;
    }

    @Override
    public synchronized void loadEntries() {
        // Replaces the whole list rather than merging, and prepares each conversation for
        // rendering before its messages are initialised.
        history = source.load();
        for (Conversation conversation : history) {
            conversation.createdAt = user.getId();
            renderer.prepare(conversation);
            final List<Message> messages = conversation.entries;
            for (Message message : messages) {
                message.initialize(core, context);
            }
        }
    }

    @Override
    public synchronized void refreshSelection() {
        final Conversation selected = current();
        final long selectedId = selected.id;

        // Marks as selected exactly the conversations whose id equals the current one's, and
        // clears the mark on every other conversation.
        for (Conversation conversation : history) {
            final boolean selectedEntry = conversation.id.equals(selectedId);
            renderer.setSelected(conversation, selectedEntry);
        }
    }

    @Override
    public synchronized void addEntry(Conversation conversation) {
        conversation.setSettings(this);
        // Appending makes the added conversation the new current one.
        history.add(conversation);
    }

    @Override
    public boolean supportsPaging() {
        return true;
    }
}
