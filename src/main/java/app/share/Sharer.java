/*
 * Shares a ShareItem within a scope and under a policy, reporting through a ShareCallback.
 */
package app.share;

import net.SharePolicy;

public interface Sharer {

    /**
     * Whether the share may reach internal targets, external targets, or either.
     */
    enum ShareScope {
        INTERNAL_ONLY,
        EXTERNAL_ONLY,
        EXTERNAL_OR_INTERNAL
    }

    void share(ShareItem item, ShareScope scope, SharePolicy policy, ShareCallback callback);
}
