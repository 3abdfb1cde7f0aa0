package net.solravio.app.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import net.fruit.android.jsbridge.bridge.BridgeWebView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts TravelMainActivity as the launcher does and talks to it as the page's script does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected ActivityController<TravelMainActivity> controller;
    protected TravelMainActivity activity;
    protected WebView webView;

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(TravelMainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected void start() {
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** FRBridge.callHandler(name, json, "cb_" + name), then lets the UI thread run. */
    protected void call(String name, String json) {
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface("FRBridge")).callHandler(name, json, "cb_" + name);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that reached the page, or null. */
    protected JSONObject lastMessage() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return script == null ? null : JSON.parseObject(script.substring(script.lastIndexOf("(") + 1, script.length() - 2));
    }

    protected JSONObject answer() {
        return lastMessage().getJSONObject("__params");
    }
}
