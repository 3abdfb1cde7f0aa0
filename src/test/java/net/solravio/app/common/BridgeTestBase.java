/*
 * Shared Robolectric harness for the bridge tests. start builds TravelMainActivity through its
 * whole lifecycle and finds its web view. call invokes a handler on the FRBridge object registered
 * on that view, as the page's script would. lastMessage and answer parse the last script the
 * activity evaluated into the page. Answers that arrive later are polled with awaitAnswer or
 * await, and serve runs a local HTTP server that is stopped after each test. awaitAnswer relies on
 * call having recorded the script seen before the handler ran.
 */
package net.solravio.app.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.Callable;

import net.fruit.android.jsbridge.bridge.BridgeWebView;
import org.junit.After;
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
    /**
     * Last evaluated script just before the latest call; awaitAnswer treats any other script as
     * the new answer.
     */
    private String sent;
    private HttpServer server;

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(TravelMainActivity.class, intent).setup();
        activity = controller.get();
        // The web view must be the first child of the content frame, or this cast fails.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected void start() {
        // The launcher's own intent, so the activity starts through its MAIN/LAUNCHER entry
        // exactly as on a device.
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** FRBridge.callHandler(name, json, "cb_" + name), then lets the UI thread run. */
    protected void call(String name, String json) {
        // Recorded before the handler runs so that awaitAnswer can tell a new answer from the old
        // script.
        sent = shadowOf(webView).getLastEvaluatedJavascript();
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface("FRBridge")).callHandler(name, json, "cb_" + name);
        // Runs the work the handler posted to the UI thread, so synchronous answers are already in
        // place.
        idle();
    }

    /** Waits for an answer that comes from another thread. */
    protected JSONObject awaitAnswer() throws Exception {
        // Returns null while the script is still the recorded one, which keeps await polling. The
        // comparison uses equals, so an answer whose text matches the earlier script is not seen
        // and the wait ends in null.
        return await(() -> Objects.equals(sent, shadowOf(webView).getLastEvaluatedJavascript()) ? null : answer());
    }

    /** Lets the UI thread run until the probe gives something, 5 s at most. */
    protected static <T> T await(Callable<T> probe) throws Exception {
        // 250 rounds of 20 ms give the 5 s bound; running out returns null rather than failing.
        for (int i = 0; i < 250; i++) {
            idle();
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Serves body at /ok on localhost (other paths answer 404); gives the base URL. */
    protected String serve(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths with no context, such as /missing, get the server's own 404.
        server.createContext("/ok", exchange -> {
            // The length comes from the body; an empty body would pass 0, which HttpServer takes
            // as chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Tests that never called serve leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that reached the page, or null. */
    protected JSONObject lastMessage() {
        idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text after the last '(' and drops the final two characters. For example,
        // f({"a":1}); yields {"a":1}. The payload must therefore contain no '(' of its own.
        return script == null ? null : JSON.parseObject(script.substring(script.lastIndexOf("(") + 1, script.length() - 2));
    }

    protected JSONObject answer() {
        // Throws a NullPointerException when no message has reached the page yet.
        return lastMessage().getJSONObject("__params");
    }
}
