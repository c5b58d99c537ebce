package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents that let another app read one of the SDK's files.
 */
public final class FileProviderHelper {
    /** An ACTION_VIEW intent for the file through the app's file provider, with read access. */
    public static Intent createViewIntent(Context context, File file, String contentType) {
        // The authority is the package name plus ".fileprovider"; the manifest's provider must
        // declare that same authority.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, contentType);
        // setFlags replaces every flag, so the receiving app gets read access only.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
