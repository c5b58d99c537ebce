// Stands in for Espressif BluFi's BlufiVersionResponse (not served here): the device's BluFi version.
package blufi.espressif.response;

public class BlufiVersionResponse {
    private final String version;

    public BlufiVersionResponse(String version) {
        this.version = version;
    }

    public String getVersionString() { return version; }
}
