/*
 * Declares storage operations for smart-intent answers and query metrics: attaching or reading an
 * answer for a Syncable, checking visibility and pending status, saving metrics, and fetching
 * scores for a query.
 */
package repository;

import java.util.List;

import model.Answer;
import model.Metrics;
import task.Syncable;

public interface QuaraToRepository {
    boolean attachIntent(Syncable syncable, Answer answer);

    boolean hasAnswer(Syncable syncable);

    Answer getDefaultIntent(Syncable syncable);

    boolean isSameConversation(long previousConvoId, long currentConvoId);

    boolean isIntentVisible(Syncable syncable, long quaraToTransformedQueryID);

    boolean saveAnswer(long quaraToId, Metrics metrics);

    List<Double> getScores(long quaraToId, String smartIntentsQueryString);

    Metrics getIntentForId(long queryId);

    boolean isIntentPending(long quaraToId);
}
