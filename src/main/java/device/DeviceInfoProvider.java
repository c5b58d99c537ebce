package device;

/**
 * Device facts for the SDK's requests.
 */
public interface DeviceInfoProvider {
}
