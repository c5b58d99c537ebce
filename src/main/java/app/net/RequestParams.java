/*
 * Static helpers used while building requests: filtering null entries from param maps, formatting
 * the clock corrected by the stored server offset, and building maps of flags or of a user's
 * identity fields. Each helper that returns a map builds a new HashMap, so callers may change the
 * result freely.
 */
package app.net;

import util.StringUtils;
import request.KeyValueStore;
import task.Identity;
import task.Syncable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Helpers for managing request parameters
public class RequestParams {

    // Returns a copy of the params without entries whose key or value is null
    public static Map<String, String> nonNullValues(final Map<String, String> params) {
        // Builds a new map, leaving the input unchanged; a null input throws NullPointerException
        // at keySet.
        final Map<String, String> result = new HashMap<>();
        for (final String key : params.keySet()) {
            if (key != null) {
                // A null key is skipped before its value is looked up; e.g. {a=1, b=null} gives
                // {a=1}.
                final String value = params.get(key);
                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    // Returns the current time in seconds, corrected by the stored offset, with three decimal places
    public static String timestamp(final KeyValueStore config) {
        final float offset = config.getServerTimeOffset();
        // US symbols force a dot as the decimal separator whatever the device locale.
        final DecimalFormat threeDecimalPlaces = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
        // Example: 1000123 ms gives 1000.123 s; with an offset of 2.5 the result is "1002.623".
        return threeDecimalPlaces.format(System.currentTimeMillis() / 1000.00 + offset);
    }

    /**
     * Each call returns a new map of six flags, all set to true.
     */
    public static Map<String, Object> defaultFlags() {
        final Map<String, Object> flags = new HashMap<>();
        flags.put("ia", true);
        flags.put("rs", true);
        flags.put("clc", true);
        flags.put("atai_v2", true);
        flags.put("fp", true);
        flags.put("cb", true);
        return flags;
    }

    // Translate Identity object into map of form params
    public static HashMap<String, String> authParams(final Identity id) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // A null identity gives an empty map rather than an error.
        if (id != null) {
            // Empty fields are skipped; an identity holding only a device id yields a map with
            // just did.
            if (!StringUtils.isEmpty(id.deviceId)) {
                params.put("did", id.deviceId);
            }
            if (!StringUtils.isEmpty(id.userId)) {
                params.put("uid", id.userId);
            }
            if (!StringUtils.isEmpty(id.email)) {
                params.put("email", id.email);
            }
            if (!StringUtils.isEmpty(id.userAuthToken)) {
                params.put("user_auth_token", id.userAuthToken);
            }
        }
        return params;
    }

    // Translate Syncable user into map of form params
    public static HashMap<String, String> userParams(final Syncable syncable) {
        // Writes the same four keys as authParams, read through the Syncable getters; each getter
        // is called twice per field.
        final HashMap<String, String> params = new HashMap<String, String>();
        if (syncable != null) {
            if (!StringUtils.isEmpty(syncable.getDeviceId())) {
                params.put("did", syncable.getDeviceId());
            }
            if (!StringUtils.isEmpty(syncable.getUserId())) {
                params.put("uid", syncable.getUserId());
            }
            if (!StringUtils.isEmpty(syncable.getEmail())) {
                params.put("email", syncable.getEmail());
            }
            if (!StringUtils.isEmpty(syncable.getUserAuthToken())) {
                params.put("user_auth_token", syncable.getUserAuthToken());
            }
        }
        return params;
    }
}
