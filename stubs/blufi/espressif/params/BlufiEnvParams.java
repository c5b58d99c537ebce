// Stands in for the vendor fork of Espressif BluFi's environment parameters (not served here): the cloud host and region.
package blufi.espressif.params;

public class BlufiEnvParams {
    private String host;
    private String region;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
}
