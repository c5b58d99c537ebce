/*
 * Describes one file or folder to share. Name, path, MIME type and folder flag are fixed at
 * construction. The passphrase and encrypted flag can change later; with the four-argument
 * constructor they start as null and false.
 */
package app.share;

public class ShareItem {
    public final String name;
    public final String path;
    public final String mimeType;
    public final boolean folder;
    public String passphrase;
    public boolean encrypted;
    public ShareItem(String name, String path, String mimeType, boolean folder) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.folder = folder;
    }
    public ShareItem(String name, String path, String mimeType, boolean folder, String passphrase, boolean encrypt) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.folder = folder;
        this.passphrase = passphrase;
        this.encrypted = encrypt;
    }
}
