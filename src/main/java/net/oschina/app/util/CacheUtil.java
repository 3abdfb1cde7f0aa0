/*
 * Deletes the contents of the app's cache folders, and optionally its files folder, leaving the
 * folders themselves in place.
 */
package net.oschina.app.util;

import android.content.Context;

import java.io.File;

import net.oschina.app.BaseApp;

public class CacheUtil {

    /** Empties the app's cache and external cache folders, and its files folder too when withFiles. */
    public static void clearAppCache(boolean withFiles) {
        Context context = BaseApp.getInstance();
        clearDir(context.getCacheDir());
        clearDir(StorageUtil.getExternalCacheDir(context));
        if (withFiles) {
            clearDir(context.getFilesDir());
        }
    }

    private static void clearDir(File dir) {
        // A null folder, such as missing external storage, or one that cannot be listed is
        // skipped.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A sub-folder is emptied before its own delete, because File.delete fails on a
                // non-empty folder.
                clearDir(file);
            }
            file.delete();
        }
    }
}
