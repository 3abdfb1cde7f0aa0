/*
 * Robolectric tests that drive TravelMainActivity's script bridge through BridgeTestBase.call and
 * check what each handler does to the web view, to the messages evaluated into the page and to the
 * activities started. setUp starts the activity with the launcher intent before every test.
 */
package net.solravio.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** showHomePage, preVerifyJSAPI, overrideBackbutton, exitApp, goHome and the bridge's own rules. */
public class BridgeTest extends BridgeTestBase {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void showHomePageShowsTheViewUnlessShowBG() {
        // showBG set to 1 must leave the view hidden, while the later call with no JSON at all
        // must still show it.
        call("showHomePage", "{\"showBG\":1}");
        assertEquals(View.GONE, webView.getVisibility());
        call("showHomePage", null);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void answerCarriesTheCallersCallbackId() {
        call("preVerifyJSAPI", "{}");
        JSONObject message = lastMessage();
        assertEquals("callback", message.getString("__msg_type"));
        assertEquals("cb_preVerifyJSAPI", message.getString("__callback_id"));
        // preVerifyJSAPI answers without __params, so the message holds only its type and the
        // callback id that call built from the handler name.
        assertNull(message.get("__params"));
    }

    @Test
    public void unknownHandlerChangesNothing() {
        call("noSuchHandler", "{}");
        assertNull(lastMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void overrideBackbuttonSendsBackKeyToThePage() {
        call("overrideBackbutton", "{}");
        // A full key press (down, then up) is sent, and idle lets the resulting page message be
        // evaluated before it is read.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("backbutton", lastMessage().getString("__event_id"));
        // Once overridden, back goes to the page as a backbutton event instead of closing the
        // activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitAppFinishes() {
        call("exitApp", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goHomeStartsTheHomeScreen() {
        call("goHome", "{}");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
