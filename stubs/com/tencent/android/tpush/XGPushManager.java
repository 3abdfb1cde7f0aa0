// Stand-in for the Tencent push SDK (com.tencent.android.tpush). There is no push server here: the device's
// token is made on the device once and kept, accounts are kept beside it, and no notification is ever clicked.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
    }

    /** Answers onSuccess with this device's token. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = store(context).getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store(context).edit().putString("token", token).apply();
        }
        // Calls back at once on the caller's thread and never calls onFail, whereas the SDK
        // answers only after registering with its server.
        callback.onSuccess(token, 0);
    }

    /** Binds the account to this device's token. */
    public static void bindAccount(Context context, String account) {
        store(context).edit().putString("account", account).apply();
    }

    /** The notification click that opened the activity: none here. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        if (XGPushConfig.debug) Log.d("XGPush", "started " + activity);
        return null;
    }

    public static void onActivityStoped(Activity activity) {
        if (XGPushConfig.debug) Log.d("XGPush", "stopped " + activity);
    }
}
