// Stands in for Espressif BluFi's BlufiStatusResponse (not served here): the device's Wi-Fi status.
package blufi.espressif.response;

public class BlufiStatusResponse {
    private String staSsid;
    private boolean staConnected;

    public BlufiStatusResponse(String staSsid, boolean staConnected) {
        this.staSsid = staSsid;
        this.staConnected = staConnected;
    }

    public String generateValidInfo() {
        return "station ssid: " + staSsid + ", connected: " + staConnected;
    }
}
