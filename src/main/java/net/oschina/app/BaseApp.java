/*
 * Keeps the running Application in a static field so code without a Context can reach it.
 * getInstance returns null until onCreate has run.
 */
package net.oschina.app;

import android.app.Application;
import android.os.Build;

public class BaseApp extends Application {

    private static BaseApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApp getInstance() {
        return instance;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
