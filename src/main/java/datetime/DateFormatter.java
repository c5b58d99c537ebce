package datetime;

/**
 * Date helpers for the SDK's requests.
 */
public final class DateFormatter {

    /**
     * The offset in seconds between the server's epoch (seconds, as sent in HS-UEpoch) and this
     * device's clock.
     */
    public static float parseEpochOffset(String serverEpoch) {
        // A text that is not a number throws NumberFormatException.
        double server = Double.parseDouble(serverEpoch);
        // Positive when the server is ahead; for example, 1000.5 against 998.0 gives 2.5.
        return (float) (server - System.currentTimeMillis() / 1000.0);
    }
}
