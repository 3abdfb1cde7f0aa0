/*
 * Shows the consent layout in a titleless dialog that the back key and outside taps cannot close,
 * so it stays until code dismisses it.
 */
package net.solravio.app.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import net.solravio.app.common.tourplat.R;

/** The first-run consent dialog; its views are there as soon as it is made. */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.dialog_privacy);
    }
}
