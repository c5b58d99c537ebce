// Stands in for Espressif BluFi's BlufiScanResult (not served here): one network of the device's Wi-Fi scan.
package blufi.espressif.response;

public class BlufiScanResult {
    private String ssid;
    private int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() { return ssid; }
    public int getRssi() { return rssi; }

    @Override
    public String toString() {
        return "BlufiScanResult{ssid=" + ssid + ", rssi=" + rssi + "}";
    }
}
