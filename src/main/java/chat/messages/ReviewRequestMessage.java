package chat.messages;

import app.platform.PlatformServices;
import core.TaskRunner;
import messages.ReviewResponseMessage;
import util.Pair;
import dates.DateFormatter;

/**
 * The agent asks the user to review the app. reviewed: the user answered; reviewEnabled: the
 * review button may be pressed.
 */
public class ReviewRequestMessage extends Message {
    public boolean reviewed;
    public boolean reviewEnabled = true;
    public boolean unsent;

    public ReviewRequestMessage(String body, String createdAt, long timestamp, Author author, boolean reviewed) {
        super(body, createdAt, timestamp, author, true, MessageType.REQUESTED_APP_REVIEW);
        this.reviewed = reviewed;
    }

    public ReviewRequestMessage(ReviewRequestMessage message) {
        super(message);
        reviewed = message.reviewed;
        reviewEnabled = message.reviewEnabled;
        unsent = message.unsent;
    }

    @Override
    public ReviewRequestMessage copy() {
        return new ReviewRequestMessage(this);
    }

    /**
     * The answer to send, or null when this request was already answered.
     */
    public ReviewResponseMessage createResponse(TaskRunner context, PlatformServices platform) {
        if (reviewed) {
            return null;
        }
        // Only the button is disabled here; reviewed stays false until onSubmitted.
        reviewEnabled = false;
        notifyChanged();
        Pair<String, Long> now = DateFormatter.now(platform);
        ReviewResponseMessage response = new ReviewResponseMessage("Reviewed the app", now.first, now.second,
                new Author("mobile", "", Author.AuthorType.LOCAL_USER), key);
        response.conversationId = conversationId;
        response.initialize(context, platform);
        // Saved before it is returned, so the answer is kept until it is sent.
        platform.getEventCache().saveMessage(response);
        return response;
    }

    public void onSubmitted(PlatformServices platform) {
        reviewed = true;
        reviewEnabled = false;
        platform.getEventCache().saveMessage(this);
        notifyChanged();
    }

    public void setUnsent(boolean unsent) {
        this.unsent = unsent;
        // The button is enabled only when the request is unanswered and no answer is waiting
        // unsent.
        reviewEnabled = !reviewed && !unsent;
        notifyChanged();
    }
}
