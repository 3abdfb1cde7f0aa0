/*
 * Reads boolean switches from AppSettings' preferences file through the BaseApp instance, so the
 * application must already be created.
 */
package net.oschina.app.config;

import net.oschina.app.AppSettings;
import net.oschina.app.BaseApp;

/** Stored switches of the app, each with its default. */
public class ConfigStore {

    public static boolean getBoolean(String key, boolean defValue) {
        return AppSettings.getPreferences(BaseApp.getInstance()).getBoolean(key, defValue);
    }
}
