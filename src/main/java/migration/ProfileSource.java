/*
 * Declares delivery of user headers and lookup of a profile id from a user id.
 */
package migration;

import java.util.List;

import request.Header;

public interface ProfileSource {
    void deliverProfiles(List<Header> users);
    String resolveProfileId(String userId);
}
