package app.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs on a fresh Robolectric application, so stores start from whatever the previous
 * steps in the same test wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void valuesOutliveTheStoreAndNullRemoves() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore first = new SettingsStore(context);
        first.putString("sdkLanguage", "de");                       // a cached key
        first.putString("userMetaIdentifier", "en");                // a key outside the cached list
        first.putLong("server_time_delta", 5L);
        first.putBoolean("fullPrivacy", true);
        first.putSerializable("request_ids", new ArrayList<>(Arrays.asList("a", "b")));

        // A second store over the same context must read what the first wrote, so values have to
        // reach storage rather than stay in the first instance.
        SettingsStore second = new SettingsStore(context);
        assertEquals("de", second.getString("sdkLanguage", null));
        assertEquals("en", second.getValue("userMetaIdentifier"));
        assertEquals(Long.valueOf(5), second.getLong("server_time_delta", 0L));
        assertEquals(true, second.getBoolean("fullPrivacy", false));
        assertEquals(Arrays.asList("a", "b"), second.getObject("request_ids"));

        // Null removes the key, through either instance; fresh stores then see the fallback and
        // null.
        second.putString("sdkLanguage", null);
        first.putString("userMetaIdentifier", null);
        assertEquals("fallback", new SettingsStore(context).getString("sdkLanguage", "fallback"));
        assertNull(new SettingsStore(context).getValue("userMetaIdentifier"));
    }
}
