/*
 * A runnable demonstration rather than a check: it starts the app with the launcher intent and
 * prints the privacy dialog's text and the URL the still-hidden web view loaded.
 */
package net.solravio.app.common;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import net.solravio.app.common.tourplat.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start: launches the app as Android's launcher does and prints what it shows. */
public class Start extends BridgeTestBase {

    @Test
    public void run() {
        start();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        System.out.println("Privacy dialog: " + tips.getText());
        System.out.println("Web view loads: " + shadowOf(webView).getLastLoadedUrl() + " (hidden until showHomePage)");
    }
}
