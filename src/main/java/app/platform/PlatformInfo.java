/*
 * Declares the device, app and locale details the SDK reads through getDeviceInfo, plus a storage
 * permission check. setLocale is the only member that changes state.
 */
package app.platform;

import java.util.Locale;

import userdata.UserProfile;

/**
 * Device specific information.
 *
 * See PlatformServices.getDeviceInfo
 */
public interface PlatformInfo {
    PermissionStatus checkPermission(StoragePermission perm);

    /**
     * Three values let a caller tell a permission that can still be requested apart from one that
     * is unavailable.
     */
    enum PermissionStatus {
        AVAILABLE,
        UNAVAILABLE,
        REQUESTABLE
    }

    /**
     * The permission check accepts only these two storage kinds.
     */
    enum StoragePermission {
        READ_STORAGE,
        WRITE_STORAGE
    }

    String getSdkVersion();

    String getSessionId();

    String getDeviceId();

    String getPackageName();

    String getHardwareId();

    String getLanguage();

    String getTimeStamp();

    boolean isTablet();

    String getTimeZone();

    long getTimeZoneOffset();

    String getUserAgent();

    long getUptime();

    String getOsVersion();

    String getDeviceModel();

    String getBrand();

    String getRegion();

    String getManufacturer();

    String getCarrier();

    String getBuildId();

    String getOsName();

    String getProductName();

    String getAppName();

    String getPlatformName();

    UserProfile getUserProfile();

    Locale getLocale();

    void setLocale(Locale locale);
}
