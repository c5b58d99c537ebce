/*
 * Holds integer constants in a final class whose values ascend with the names sorted as strings.
 * Three zxing_ fields are blank finals assigned in the static block.
 */
package app.resources;

public final class StringResources {
    public static final int app_version = 2131886133;
    public static final int define_zxingandroidembedded = 2131886223;
    public static final int library_zxingandroidembedded_author = 2131886461;
    public static final int library_zxingandroidembedded_authorWebsite = 2131886462;
    public static final int library_zxingandroidembedded_isOpenSource = 2131886463;
    public static final int library_zxingandroidembedded_libraryDescription = 2131886464;
    public static final int library_zxingandroidembedded_libraryName = 2131886465;
    public static final int library_zxingandroidembedded_libraryVersion = 2131886466;
    public static final int library_zxingandroidembedded_libraryWebsite = 2131886467;
    public static final int library_zxingandroidembedded_licenseId = 2131886468;
    public static final int library_zxingandroidembedded_repositoryLink = 2131886469;
    public static final int status_bar_notification_info_overflow = 2131886730;
    /**
     * zxing_app_name, zxing_button_ok and zxing_msg_camera_framework_bug take 2131886790 to
     * 2131886792 in the static block, just below zxing_msg_default_status.
     */
    public static final int zxing_app_name;
    public static final int zxing_button_ok;
    public static final int zxing_msg_camera_framework_bug;
    /**
     * Unlike its three neighbours, this field is initialized inline, so it is a compile-time
     * constant that other classes copy when they are compiled.
     */
    public static final int zxing_msg_default_status = 2131886793;

    static {
        zxing_app_name = 2131886790;
        zxing_button_ok = 2131886791;
        zxing_msg_camera_framework_bug = 2131886792;
    }
}
