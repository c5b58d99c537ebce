package device;

/**
 * Makes the device info provider.
 */
public final class DeviceInfoFactory {

    public static DeviceInfoProvider create() {
        // The interface declares no methods, so nothing is overridden.
        return new DeviceInfoProvider() {
        };
    }
}
