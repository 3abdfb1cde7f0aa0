/*
 * Hosts one BridgeWebView that fills the activity. A subclass calls init to build it, after which
 * loadUrl loads pages into it. dispatchKeyEvent turns any key the page has claimed into a bridge
 * event instead of handling it natively.
 */
package net.fruit.android.jsbridge;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.fruit.android.jsbridge.bridge.BridgeWebView;

/** An activity that shows H5 pages in a web view and offers them native handlers through the bridge. */
public class FRWebActivity extends Activity {

    public static final String TAG = "FRWebActivity";

    protected BridgeWebView appView;

    /** Creates the web view and makes it the content. */
    protected void init() {
        appView = new BridgeWebView(new WebView(this));
        setContentView(appView.getView());
    }

    public void loadUrl(String url) {
        // init must run first, because appView stays null until then.
        appView.getView().loadUrl(url);
    }

    /** A key plumbed to the page goes to it as an event, and not to the activity. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (appView != null && appView.isButtonPlumbedToJs(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Both key-down and key-up are consumed, but only key-up sends, so one press makes
                // one event. Back becomes "backbutton"; other keys use their KeyEvent name, such
                // as KEYCODE_VOLUME_DOWN.
                appView.sendEvent(event.getKeyCode() == KeyEvent.KEYCODE_BACK ? "backbutton" : KeyEvent.keyCodeToString(event.getKeyCode()));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
