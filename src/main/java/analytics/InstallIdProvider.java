/*
 * Returns the profile id that the platform's profile source resolves from a syncable's install
 * key, or null when the syncable is transient or has no install key.
 */
package analytics;

import util.StringUtils;

import app.platform.PlatformServices;

import task.Syncable;

public class InstallIdProvider {

    public PlatformServices environment;

    public InstallIdProvider(PlatformServices environment) {
        this.environment = environment;
    }

    public String resolveInstallId(final Syncable syncable) {

        if (syncable.isTransient()) {
            return null;
        }

        if(StringUtils.isEmpty(syncable.getInstallKey())){
            return null;
        }

        return environment.getProfileSource().resolveProfileId(syncable.getInstallKey());
    }
}
