package attachments;

import android.net.Uri;

import delegate.AttachmentDelegate;

/**
 * Callbacks of an attachment delegate.
 */
public final class AttachmentCallbacks {
    /** A delegate that also opens content URIs. */
    public interface AttachmentCallback extends AttachmentDelegate {
        /**
         * Implementers provide this together with all of the AttachmentDelegate methods.
         */
        void openUri(Uri uri);
    }
}
