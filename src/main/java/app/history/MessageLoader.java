/*
 * Loads pages of conversations from a MessageSource and falls back to one token refresh when the
 * source yields nothing. load fetches a page with no cursor. loadWithCallback pages backward with
 * the request's cursor values and reports through Callback. If that fetch comes back empty, it
 * asks the refresher for a new token, re-enables the source and fetches once more. After every
 * fetch, refreshEnabled disables the source when nothing came back, so a subclass's isReady can
 * tell whether more pages are possible.
 */
package app.history;

import util.CollectionUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.feed.LoadRequest;
import app.messaging.Conversation;
import app.platform.PlatformServices;
import errors.ApiException;

public abstract class MessageLoader {

    public final MessageSource source;
    public final TokenRefresher refresher;
    public final long count;

    public MessageLoader(PlatformServices context, MessageSource source, TokenRefresher refresher, long count) {
        this.source = source;
        this.refresher = refresher;
        this.count = count;
    }

    public interface Callback {
        void onStart();
        void onResult(List<Conversation> conversations, boolean tokenRefreshable);
        void onError();
    }

    public abstract boolean isReady();

    /**
     * With both cursors null, the source returns its newest page of up to count messages.
     */
    public List<Conversation> load() {
        List<Conversation> conversations = this.source.fetch(null, null, this.count);
        refreshEnabled(conversations);
        return conversations;
    }

    /**
     * Synchronized, so pages for one loader are fetched one at a time; onStart can fire twice,
     * once before the first fetch and again before the refresh attempt.
     */
    public synchronized void loadWithCallback(LoadRequest parameters, Callback callback) {
        if (callback == null) return;
        if (parameters == null || !isReady()) {
            callback.onResult(new ArrayList<>(), false);
            return;
        }
        // Without both cursor values there is nothing to page: an empty result ends the load.
        if (StringUtils.isEmpty(parameters.latestId) || StringUtils.isEmpty(parameters.olderThan)) {
            callback.onResult(new ArrayList<>(), false);
            return;
        }
        callback.onStart();
        if (this.source.getEnabled()) {
            List<Conversation> conversations = this.source.fetch(parameters.latestId, parameters.olderThan, this.count);
            refreshEnabled(conversations);
            if (!CollectionUtils.isEmpty(conversations)) {
                // The refreshable flag is isReady evaluated after refreshEnabled, so an emptied
                // source lowers it unless a refresh is still possible.
                callback.onResult(conversations, isReady());
                return;
            }
        }
        if (!this.refresher.canRefresh()) {
            callback.onResult(new ArrayList<>(), false);
            return;
        }
        try {
            callback.onStart();
            boolean refreshed = this.refresher.refreshToken();
            if (refreshed) {
                // A successful refresh re-enables the source, which is the only place here that
                // turns it back on.
                this.source.setEnabled(true);
                List<Conversation> conversations = this.source.fetch(parameters.latestId, parameters.olderThan, this.count);
                refreshEnabled(conversations);
                callback.onResult(conversations, isReady());
            } else {
                callback.onResult(new ArrayList<>(), isReady());
            }
        }
        catch (ApiException ex) {
            callback.onError();
        }
    }

    /**
     * Disables the source when the list is empty or its conversations hold zero entries in total;
     * two conversations with 0 entries each sum to 0 and disable it. It never re-enables the
     * source.
     */
    public final void refreshEnabled(List<Conversation> conversations) {
        if (CollectionUtils.isEmpty(conversations)) {
            this.source.setEnabled(false);
        }
        int count = 0;
        for (Conversation conversation : conversations) {
            count += conversation.entries.size();
        }
        if (count == 0) {
            this.source.setEnabled(false);
        }
    }
}
