/*
 * Static helpers; setContext keeps one Context for the whole class in a static field, and each
 * call replaces it.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.content.Context;

import java.io.File;

public class FileUtils {
    private static Context context;

    public static void setContext(Context context) {
        FileUtils.context = context;
    }

    /** Deletes a local file; true when it is gone afterwards. */
    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** The display title of a file name or path: the name without folders and extension. */
    public static String getTitleWithFileName(String name) {
        if (name == null) return null;
        String title = name.substring(name.lastIndexOf('/') + 1);
        int dot = title.lastIndexOf('.');
        // Example: "/media/show.s01.mkv" gives "show.s01", while ".hidden" stays whole because a
        // dot at index 0 is not cut.
        return dot > 0 ? title.substring(0, dot) : title;
    }
}
