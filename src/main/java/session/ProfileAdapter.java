/*
 * Implements ProfileSource over TraceDatabase, filtering incoming profile headers before saving
 * them and looking up profile ids by key.
 */
package session;

import java.util.ArrayList;
import java.util.List;

import migration.ProfileSource;
import request.Header;
import util.CollectionUtils;
import util.StringUtils;

public class ProfileAdapter implements ProfileSource {

    public TraceDatabase database;

    public ProfileAdapter(TraceDatabase database) {
        this.database = database;
    }

    @Override
    public void deliverProfiles(List<Header> userProfiles) {
        if (CollectionUtils.isEmpty(userProfiles)) return;
        // Keeps only non-null headers whose name and value are both non-empty; if every header is
        // filtered out, an empty list is still saved.
        List<Header> profiles = new ArrayList<>();
        for (Header u : userProfiles) {
            if (u != null && !StringUtils.isEmpty(u.name) && !StringUtils.isEmpty(u.value)) {
                profiles.add(u);
            }
        }
        database.saveProfiles(profiles);
    }

    @Override
    public String resolveProfileId(String uidKey) {
        // Keys that StringUtils.isEmpty rejects return null without touching the database.
        if (StringUtils.isEmpty(uidKey)) return null;
        return database.getProfileId(uidKey);
    }
}
