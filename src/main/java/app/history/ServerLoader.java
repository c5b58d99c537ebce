/*
 * Server-backed history loader, ready while its source is enabled or the refresher still has a
 * token to refresh with.
 */
package app.history;

import app.platform.PlatformServices;
import task.Syncable;

public class ServerLoader extends MessageLoader {

    public ServerLoader(PlatformServices context, Syncable client, TokenRefresher refresher, long count) {
        super(context, new ServerMessageSource(client, context.getEventCache()), refresher, count);
    }

    @Override
    public boolean isReady() {
        return this.source.getEnabled() || this.refresher.canRefresh();
    }
}
