package util;

import java.io.File;

public class FileHelper {
    /**
     * The file at path, or null when there is none.
     */
    public static File getFile(String path) {
        // Null and empty paths both count as no file.
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /**
     * True when a file was there and is now deleted.
     */
    public static boolean deleteFile(String path) {
        File file = getFile(path);
        // False both when no file existed and when the delete failed.
        return file != null && file.delete();
    }
}
