package screenshot;

/**
 * A file the user picked to attach: where it is on the device (path), its name, size and content
 * type, whether it is a screenshot (type 1) or another file, and the agent's request it answers
 * (requestId).
 * deferred: the request it answers is not yet known to the server.
 */
public class ScreenshotInfo {
    public String path;
    public String name;
    public Long size;
    public String contentType;
    public int type;
    public Long requestId;
    public boolean deferred;

    public ScreenshotInfo(String path) {
        this.path = path;
    }
}
