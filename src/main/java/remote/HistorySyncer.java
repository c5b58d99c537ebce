package remote;

import app.messaging.Conversation;
import app.platform.PlatformServices;
import core.TaskRunner;
import errors.ApiException;
import feed.LoaderStore;
import org.json.JSONArray;
import org.json.JSONException;
import task.Syncable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the conversations that came with a new auth token.
 */
public class HistorySyncer {
    public final PlatformServices platform;
    public final TaskRunner session;
    public final Syncable account;
    public final LoaderStore loaderStore;

    public HistorySyncer(PlatformServices platform, TaskRunner session, Syncable account, LoaderStore loaderStore) {
        this.platform = platform;
        this.session = session;
        this.account = account;
        this.loaderStore = loaderStore;
    }

    public void sync(String data) {
        // Every item is parsed before any is stored, so one bad item stores nothing.
        List<Conversation> conversations = new ArrayList<>();
        try {
            // An empty array ("[]", the default from TokenFetcher) stores an empty list.
            JSONArray items = new JSONArray(data);
            for (int i = 0; i < items.length(); i++) {
                conversations.add(platform.createResponseParser().parseConversation(items.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            // Malformed JSON is rethrown as ApiException.
            throw ApiException.wrap(e);
        }
        loaderStore.storeConversations(conversations);
    }
}
