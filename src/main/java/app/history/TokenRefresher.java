/*
 * Renews the account's auth token using the sync token held in the event cache. It stores the new
 * token in the user cache and hands the returned data to HistorySyncer. canRefresh gates the whole
 * path on the user cache already holding a token. refreshToken returns false when either token is
 * absent and true after the store and sync. A failed fetch propagates as ApiException.
 */
package app.history;

import util.StringUtils;

import cache.UserCache;
import cache.EventCache;
import feed.LoaderStore;
import core.TaskRunner;
import model.TokenResponse;
import app.platform.PlatformServices;
import remote.HistorySyncer;
import remote.TokenFetcher;
import errors.ApiException;
import errors.ErrorType;
import task.Syncable;

public class TokenRefresher  {

    public PlatformServices context;
    public EventCache messageStore;
    public UserCache authStore;
    public TokenFetcher tokenFetcher;
    public HistorySyncer syncer;
    public TaskRunner core;

    public Syncable account;

    public TokenRefresher(PlatformServices context, TaskRunner core, Syncable account, LoaderStore loaderStore) {
        this.context = context;
        this.core = core;
        this.account = account;
        this.messageStore = context.getEventCache();
        this.authStore = context.getUserCache();
        this.tokenFetcher = new TokenFetcher(context, core, account);
        this.syncer = new HistorySyncer(context, core, account, loaderStore);
    }

    /**
     * A refresh is possible only while the user cache holds a token for the account.
     */
    public boolean canRefresh() {
        return this.authStore.hasToken(account.getId());
    }

    /**
     * Synchronized so refreshes on one instance run one at a time; the new token is stored before
     * the sync data is applied.
     */
    public synchronized boolean refreshToken() throws ApiException {
        if (this.canRefresh()) {
            String token = this.messageStore.getSyncToken(account.getId());
            // A missing sync token returns false without calling the fetcher.
            if (StringUtils.isEmpty(token)) {
                return false;
            }

            TokenResponse result;
            try {
                result = this.tokenFetcher.fetch(token);
            }
            catch (ApiException ex) {
                // Auth failures are reported to the core's handler before the exception is
                // rethrown to the caller.
                if (ex.errorCode == ErrorType.INVALID_AUTH_TOKEN ||
                        ex.errorCode == ErrorType.AUTH_TOKEN_NOT_PROVIDED) {
                    this.core.getAuthHandler().handleError(account, ex.errorCode);
                }
                throw ex;
            }
            this.authStore.putToken(account.getId(), result.token);
            syncer.sync(result.data);
            return true;
        }
        return false;
    }
}
