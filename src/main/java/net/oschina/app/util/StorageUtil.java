/*
 * Wraps Context.getExternalCacheDir, one of the folders CacheUtil clears.
 */
package net.oschina.app.util;

import android.content.Context;

import java.io.File;

public class StorageUtil {

    /** The app's cache folder on external storage, or null when there is none. */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
