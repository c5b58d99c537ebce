package delegate;

import java.io.File;

/**
 * Hands attachments to the app's delegate when it takes them.
 */
public class DelegateManager {
    /**
     * Any object is accepted; only an AttachmentDelegate is ever used.
     */
    private final Object delegate;

    public DelegateManager(Object delegate) {
        this.delegate = delegate;
    }

    public boolean hasDelegate() {
        return delegate instanceof AttachmentDelegate;
    }

    public AttachmentDelegate getDelegate() {
        return hasDelegate() ? (AttachmentDelegate) delegate : null;
    }

    public void handleFile(File file) {
        // Without a delegate, the file is dropped without notice.
        if (hasDelegate()) {
            ((AttachmentDelegate) delegate).handleFile(file);
        }
    }
}
