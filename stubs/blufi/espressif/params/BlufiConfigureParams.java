// Stands in for the vendor fork of Espressif BluFi's BlufiConfigureParams (not served here): station Wi-Fi settings.
package blufi.espressif.params;

import java.util.Arrays;

public class BlufiConfigureParams {
    private int type;
    private String ssid;
    private byte[] ssidBytes;
    private String password;
    private String country;
    private String region;
    private int channel;
    private int security;
    private boolean saved;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public byte[] getSsidBytes() { return ssidBytes; }
    public void setSsidBytes(byte[] ssidBytes) { this.ssidBytes = ssidBytes; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
    public int getSecurity() { return security; }
    public void setSecurity(int security) { this.security = security; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }

    @Override
    public String toString() {
        return "BlufiConfigureParams{type=" + type + ", ssid=" + ssid + ", ssidBytes=" + Arrays.toString(ssidBytes)
                + ", password=" + password + ", country=" + country + ", region=" + region
                + ", channel=" + channel + ", security=" + security + ", saved=" + saved + "}";
    }
}
