/*
 * Holds integer constants in a final class; the two zxing_ fields are blank finals set in the
 * static block, so they are read at run time rather than copied into other classes.
 */
package app.resources;

public final class LayoutResources {
    public static final int custom_dialog = 2131558447;
    public static final int notification_action = 2131558590;
    public static final int notification_action_tombstone = 2131558591;
    public static final int notification_template_custom_big = 2131558592;
    public static final int notification_template_icon_group = 2131558593;
    public static final int notification_template_part_chronometer = 2131558594;
    public static final int notification_template_part_time = 2131558595;
    /**
     * Has the same name as IdResources.zxing_barcode_scanner but holds a different value.
     */
    public static final int zxing_barcode_scanner;
    public static final int zxing_capture;

    static {
        zxing_barcode_scanner = 2131558624;
        zxing_capture = 2131558625;
    }
}
