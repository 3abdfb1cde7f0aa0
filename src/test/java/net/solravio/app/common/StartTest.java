/*
 * Tests for startup and the activity's own input. The first start loads the home URL into a hidden
 * web view and shows a privacy dialog; its links and buttons are checked, and its Enter choice is
 * kept in preferences. The tests also cover the background start, the timing of the double back
 * press, the pull-down that reloads a failed page, and pause, new intent and resume leaving the
 * new intent in place.
 */
package net.solravio.app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.oschina.app.AppSettings;
import net.solravio.app.common.tourplat.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start with its privacy dialog, the back key, pull to reload, and resume, pause and a new intent. */
public class StartTest extends BridgeTestBase {

    @Test
    public void firstStartShowsPrivacyWithLinksAndEnterIsRemembered() {
        start();
        assertEquals(activity.getString(R.string.homeUrl), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        // Links are taken in text order; the first must span 《用户协议》 (user agreement) and open the
        // protocol URL, and the second opens the privacy URL.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(tips);
        assertEquals(activity.getString(R.string.protocol), shadowOf(activity).getNextStartedActivity().getDataString());
        links[1].onClick(tips);
        assertEquals(activity.getString(R.string.privacy), shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.btn_enter).performClick();
        assertFalse(activity.isFinishing());
        // Enter must store read_privacy = 1 in the AppSettings preferences.
        assertEquals(1, AppSettings.getPreferences(activity).getInt("read_privacy", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        // With the flag stored, a second start must show no new dialog, so the shown count stays
        // the same.
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitInPrivacyDialogClosesTheApp() {
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        // The cdvStartInBackground extra must send the task to the back.
        start(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backKeyTwiceWithinThreeSecondsExits() {
        start();
        // The clock is set by hand. At 10 s the first press only shows the tip. At 20 s, 10 s
        // later and outside the three-second window, the press again only shows the tip. At 22 s,
        // 2 s after that, the press finishes the activity.
        SystemClock.setCurrentTimeMillis(10_000);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        SystemClock.setCurrentTimeMillis(20_000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        SystemClock.setCurrentTimeMillis(22_000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void pullDown() {
        // Down at y = 100, then move and up at y = 400, all at x = 200: a 300-pixel downward drag.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            activity.onTouchEvent(MotionEvent.obtain(0, 0, step[0], 200, step[1], 0));
        }
    }

    @Test
    public void pullDownReloadsOnlyAFailedHiddenPage() {
        start();
        // Nothing has failed yet, so this pull must not even show a toast.
        pullDown();
        assertNull(ShadowToast.getTextOfLatestToast());
        webView.loadUrl("about:blank");
        // Error -2 (WebViewClient.ERROR_HOST_LOOKUP) marks the load as failed while the view is
        // still hidden.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "about:blank");
        pullDown();
        // The pull must now show 正在刷新... (refreshing) and load the home URL again.
        assertEquals("正在刷新...", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.homeUrl), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void resumePauseAndNewIntentRun() {
        start();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Runs pause, then the new intent, then resume, in the order the system delivers them.
        controller.pause().newIntent(intent).resume();
        assertSame(intent, activity.getIntent());
    }
}
