package database;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Answer;
import model.Metrics;
import task.Syncable;

/**
 * Smart-intent answers per user and the metrics saved per smart-intent query, for this process.
 */
public class EventDatabase {
    private static EventDatabase instance;
    private final Map<Long, Answer> answers = new HashMap<>();
    private final Map<Long, Metrics> metrics = new HashMap<>();

    /**
     * The context is not used; data is kept in memory and lost when the process ends.
     */
    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase();
        }
        return instance;
    }

    public synchronized boolean attach(Syncable user, Answer answer) {
        // Replaces any earlier answer for the user; always returns true.
        answers.put(user.getId(), answer);
        return true;
    }

    public synchronized boolean hasAnswer(Syncable user) {
        return answers.containsKey(user.getId());
    }

    public synchronized Answer getDefault(Long userId) {
        return answers.get(userId);
    }

    public boolean isSameConversation(long previousId, long currentId) {
        return previousId == currentId;
    }

    public synchronized boolean isIntentVisible(Syncable user, long intentId) {
        Answer answer = answers.get(user.getId());
        return answer != null && answer.intentId == intentId;
    }

    /**
     * Overwrites metrics saved under the same query id; always returns true.
     */
    public synchronized boolean saveAnswer(long queryId, Metrics m) {
        metrics.put(queryId, m);
        return true;
    }

    public synchronized List<Double> getScores(long queryId, String query) {
        Metrics m = metrics.get(queryId);
        List<Double> scores = m == null || m.groups == null ? null : m.groups.get(query);
        // Never null: the list is empty when the query id, its groups or the query has no scores.
        return scores == null ? new ArrayList<>() : scores;
    }

    public synchronized Metrics getIntentForId(long queryId) {
        return metrics.get(queryId);
    }

    /** Saved but not yet stamped as sent. */
    public synchronized boolean isIntentPending(long queryId) {
        Metrics m = metrics.get(queryId);
        // False for an unknown query id.
        return m != null && m.timestamp == null;
    }
}
