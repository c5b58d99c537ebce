package app.feed;

import chat.messages.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * What a merge of the server's messages did: local messages updated, new ones added, and the
 * local ids matched through an idempotency key.
 */
public class ReadReceipt {
    public final List<Message> updated = new ArrayList<>();
    public final List<Message> added = new ArrayList<>();
    /**
     * A HashSet, so an id matched more than once is recorded once.
     */
    public final Collection<String> matchedIds = new HashSet<>();
}
