/*
 * Connects a WebView's JavaScript to named native handlers. The page calls callHandler on the
 * injected object, and the call moves to the UI thread, where the registered BridgeHandler runs.
 * The handler's Callback wraps its answer in a BridgeMessage, which dispatchMessage serialises and
 * evaluates in the page. Events travel the same path with an event id in place of a callback id.
 * The WebViewClient keeps the fail flag in step with page loads.
 */
package net.fruit.android.jsbridge.bridge;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fruit.android.jsbridge.LOG;

/**
 * The web view with its bridge. The page calls a handler through the object {@value #JS_OBJECT}:
 * {@code FRBridge.callHandler(name, JSON.stringify(data), callbackId)}; every message to the page
 * (answers and events) goes to {@code FRJSBridge._handleMessageFromNative(message)}.
 */
public class BridgeWebView {

    public static final String JS_OBJECT = "FRBridge";
    /**
     * The window.FRJSBridge check makes a message a no-op, rather than a script error, when the
     * page has not loaded its bridge script yet.
     */
    private static final String JS_RECEIVER = "window.FRJSBridge && FRJSBridge._handleMessageFromNative(%s);";

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Holds the key codes whose presses go to the page. Set.remove takes an Object, so the int is
     * boxed rather than read as an index.
     */
    private final Set<Integer> plumbedKeys = new HashSet<>();
    private boolean fail;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public BridgeWebView(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this object's @JavascriptInterface methods to every page the view loads.
        webView.addJavascriptInterface(this, JS_OBJECT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                fail = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                fail = true;
            }
        });
    }

    public WebView getView() {
        return webView;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** Called by the page; runs the handler on the UI thread. */
    @JavascriptInterface
    public void callHandler(final String name, final String data, final String callbackId) {
        // JavaScript interface calls arrive on a WebView background thread, so the handler lookup
        // and the handler itself run on the UI thread instead.
        mainHandler.post(() -> {
            BridgeHandler handler = handlers.get(name);
            // An unknown name is only logged, so the page's callbackId never gets an answer.
            if (handler == null) {
                LOG.i("FRBridge", "no handler for " + name);
                return;
            }
            // Empty or null data becomes "{}", so a handler always receives an object to parse.
            handler.handler(TextUtils.isEmpty(data) ? "{}" : data, params -> {
                BridgeMessage message = new BridgeMessage();
                message.__msg_type = "callback";
                // The captured callbackId ties each answer to its call. Calling the Callback twice
                // sends two answers.
                message.__callback_id = callbackId;
                message.__params = params;
                dispatchMessage(message);
            });
        });
    }

    /** Sends a message to the page, from any thread. */
    public void dispatchMessage(BridgeMessage message) {
        // For example, an event message becomes window.FRJSBridge &&
        // FRJSBridge._handleMessageFromNative({...}) with __msg_type and __event_id set. fastjson
        // leaves null fields out by default.
        final String script = String.format(JS_RECEIVER, JSON.toJSONString(message));
        // Posting lets this be called from any thread, since evaluateJavascript must run on the UI
        // thread.
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }

    public void sendEvent(String eventId) {
        BridgeMessage message = new BridgeMessage();
        message.__msg_type = "event";
        message.__event_id = eventId;
        dispatchMessage(message);
    }

    public void setButtonPlumbedToJs(int keyCode, boolean plumbed) {
        if (plumbed) {
            plumbedKeys.add(keyCode);
        } else {
            plumbedKeys.remove(keyCode);
        }
    }

    public boolean isButtonPlumbedToJs(int keyCode) {
        return plumbedKeys.contains(keyCode);
    }

    /** True after the main page failed to load, until a new load starts. */
    public boolean isFail() {
        return fail;
    }
}
