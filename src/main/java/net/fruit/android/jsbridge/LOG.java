/*
 * Passes info messages straight through to Android's Log.
 */
package net.fruit.android.jsbridge;

import android.util.Log;

public class LOG {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
