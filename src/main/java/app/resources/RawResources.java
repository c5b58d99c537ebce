/*
 * Holds one integer, zxing_beep, which the static initializer assigns.
 */
package app.resources;

public final class RawResources {
    public static final int zxing_beep;

    static {
        zxing_beep = 2131820550;
    }
}
