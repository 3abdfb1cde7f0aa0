/*
 * Looks up an installed package's versionCode through the application's PackageManager, so
 * BaseApp.onCreate must have run first.
 */
package net.oschina.app.util;

import android.content.pm.PackageManager;

import net.oschina.app.BaseApp;

public class PackageUtil {

    /** The versionCode of an installed package, 0 when it is not installed. */
    public static int getVersionCode(String packageName) {
        try {
            return BaseApp.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is not an error; callers see it as version 0.
            return 0;
        }
    }
}
