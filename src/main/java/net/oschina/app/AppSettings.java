/*
 * Opens one private SharedPreferences file by a fixed name. The permission flag is written there
 * asynchronously through apply.
 */
package net.oschina.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in its SharedPreferences. */
public class AppSettings {

    /**
     * ConfigStore reads this same file, so changing the name loses every stored switch.
     */
    private static final String PREFS_NAME = "app_settings";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPermissionGranted(Context context, boolean granted) {
        getPreferences(context).edit().putBoolean("permission_granted", granted).apply();
    }
}
