package delegate;

import java.io.File;

/**
 * A delegate of the app that opens the attachments no app on the device opens.
 */
public interface AttachmentDelegate {
    /**
     * Receives the attachment as a local file.
     */
    void handleFile(File file);
}
