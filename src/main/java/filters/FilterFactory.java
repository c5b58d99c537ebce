package filters;

import chat.messages.Message;
import util.CollectionFilter;

public class FilterFactory {
    /**
     * Keeps the messages created at or after startMillis.
     */
    public static CollectionFilter.Filter<Message> create(final long startMillis) {
        return new CollectionFilter.Filter<Message>() {
            @Override
            public boolean accept(Message message) {
                // The start is inclusive: with startMillis 1000, a message at 1000 is kept.
                return message.getTimestamp() >= startMillis;
            }
        };
    }
}
