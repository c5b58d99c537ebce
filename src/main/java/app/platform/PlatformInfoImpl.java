package app.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import userdata.UserProfile;

/**
 * Device and app facts read from Android; the device id is kept in the SDK's store.
 */
public class PlatformInfoImpl implements PlatformInfo {
    public final Context context;
    public final KeyValueStore store;
    public final IdentityStoreImpl identityStore;
    /**
     * A new id for each instance, so it changes every time the app creates this object.
     */
    public final String sessionId = UUID.randomUUID().toString();
    public Locale locale;

    public PlatformInfoImpl(Context context, KeyValueStore store, IdentityStoreImpl identityStore) {
        this.context = context;
        this.store = store;
        this.identityStore = identityStore;
    }

    /** Restores the stored device id, or stores the one the identity store made. */
    public void initialize() {
        // A stored id takes priority. IdentityStoreImpl keeps its id only in memory, so this is
        // what makes the id survive restarts.
        String stored = store.getString("key_support_device_id", null);
        if (stored != null) {
            identityStore.setDeviceId(stored);
        } else {
            // On first run the freshly made id is stored, so later runs restore it.
            store.putString("key_support_device_id", identityStore.getDeviceId());
        }
    }

    @Override
    public PermissionStatus checkPermission(StoragePermission perm) {
        String name = perm == StoragePermission.READ_STORAGE ? android.Manifest.permission.READ_EXTERNAL_STORAGE
                : android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Any result other than granted is reported as REQUESTABLE.
        return context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED
                ? PermissionStatus.AVAILABLE : PermissionStatus.REQUESTABLE;
    }

    @Override
    public String getSdkVersion() {
        // The API level number, e.g. "33", not the release name.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getDeviceId() {
        return identityStore.getDeviceId();
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getHardwareId() {
        return Build.HARDWARE;
    }

    @Override
    public String getLanguage() {
        return getLocale().getLanguage();
    }

    @Override
    public String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    @Override
    public boolean isTablet() {
        // Both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The device time zone's offset from UTC now, in ms. */
    @Override
    public long getTimeZoneOffset() {
        // Includes daylight saving at this moment. Example: UTC+1 gives 3600000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    @Override
    public String getUserAgent() {
        // Can be null when the property is not set.
        return System.getProperty("http.agent");
    }

    @Override
    public long getUptime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @Override
    public String getRegion() {
        return getLocale().getCountry();
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    @Override
    public String getBuildId() {
        return Build.ID;
    }

    @Override
    public String getOsName() {
        return "Android";
    }

    @Override
    public String getProductName() {
        return Build.PRODUCT;
    }

    @Override
    public String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    @Override
    public String getPlatformName() {
        return "android";
    }

    @Override
    public UserProfile getUserProfile() {
        return null;
    }

    @Override
    public synchronized Locale getLocale() {
        // A null locale means the device default, read again on each call.
        return locale != null ? locale : Locale.getDefault();
    }

    @Override
    public synchronized void setLocale(Locale locale) {
        this.locale = locale;
    }
}
