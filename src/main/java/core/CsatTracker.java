package core;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * The customer-satisfaction steps of the current conversation: what the user did and the rating
 * given.
 */
public class CsatTracker {
    public final List<String> steps = new ArrayList<>();
    public int rating;
    public String feedback;

    public synchronized void log(String step) {
        Logger.debug("Helpshift_CSAT", step);
        steps.add(step);
    }

    /**
     * Records the rating as a step, so rating 4 adds "Rating 4"; unlike log, it writes nothing to
     * the debug log.
     */
    public synchronized void submitRating(int rating, String feedback) {
        this.rating = rating;
        this.feedback = feedback;
        steps.add("Rating " + rating);
    }

    public synchronized void reset() {
        steps.clear();
        rating = 0;
        feedback = null;
    }
}
