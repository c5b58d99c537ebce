/*
 * Implements QuaraToRepository by forwarding each call, arguments and result unchanged, to an
 * EventDatabase obtained once from EventDatabase.getInstance. No validation, caching or
 * translation happens here, so behaviour on missing ids or failures is whatever the database does.
 */
package app.platform;

import android.content.Context;

import java.util.List;

import model.Answer;
import model.Metrics;
import repository.QuaraToRepository;
import task.Syncable;
import database.EventDatabase;

public class EventStoreAdapter implements QuaraToRepository {
    public final EventDatabase database;

    public EventStoreAdapter(Context context) {
        this.database = EventDatabase.getInstance(context);
    }

    @Override
    public boolean attachIntent(Syncable syncable, Answer event) {
        return this.database.attach(syncable, event);
    }

    @Override
    public boolean hasAnswer(Syncable syncable) {
        return this.database.hasAnswer(syncable);
    }

    @Override
    public Answer getDefaultIntent(Syncable syncable) {
        // Only the id is forwarded, so a null syncable throws NullPointerException here before the
        // database is reached.
        return this.database.getDefault(syncable.getId());
    }

    @Override
    public boolean isSameConversation(long id1, long id2) {
        return this.database.isSameConversation(id1, id2);

    }

    @Override
    public boolean isIntentVisible(Syncable syncable, long intentId) {
        return this.database.isIntentVisible(syncable, intentId);
    }

    @Override
    public boolean saveAnswer(long id, Metrics answer) {
        return this.database.saveAnswer(id, answer);
    }

    /**
     * The conversation id and method string go to the database unchanged; the list is returned as
     * the database builds it.
     */
    @Override
    public List<Double> getScores(long conversationId, String method) {
        return this.database.getScores(conversationId, method);
    }

    @Override
    public Metrics getIntentForId(long conversationId) {
        return this.database.getIntentForId(conversationId);
    }

    @Override
    public boolean isIntentPending(long intentId) {
        return this.database.isIntentPending(intentId);
    }
}
