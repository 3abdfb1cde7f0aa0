/*
 * Reads an asset fully into a string, and adds up file sizes under a folder by recursing into
 * sub-folders.
 */
package net.oschina.app.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /** The text of an asset, read as UTF-8. */
    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps whole any multi-byte UTF-8 character that a 4096-byte
            // chunk boundary would split.
            return out.toString("UTF-8");
        }
    }

    /** The bytes of all files under a folder; 0 for a folder that is missing or null. */
    public static long getDirSize(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return 0;
        }
        long size = 0;
        for (File file : files) {
            // For example, a 100-byte file plus a 50-byte file in a sub-folder gives 150. Folders
            // themselves add nothing.
            size += file.isDirectory() ? getDirSize(file) : file.length();
        }
        return size;
    }
}
