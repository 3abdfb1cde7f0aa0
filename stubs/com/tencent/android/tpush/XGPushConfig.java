// Stand-in for the Tencent push SDK (com.tencent.android.tpush), which no registry reached here serves.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static boolean debug;

    /**
     * Only sets the flag this stub's log lines check; the SDK turns on its own debug logging.
     */
    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }
}
