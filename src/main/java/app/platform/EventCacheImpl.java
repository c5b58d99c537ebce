package app.platform;

import android.content.Context;

import cache.EventCache;
import cache.EventCacheWritable;

/**
 * The SDK's conversation and message cache.
 */
public class EventCacheImpl implements EventCache, EventCacheWritable {
    public final Context context;

    public EventCacheImpl(Context context) {
        this.context = context;
    }
}
