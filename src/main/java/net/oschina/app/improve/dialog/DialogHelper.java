/*
 * Builds a two-button confirm dialog from the given texts and listeners. It returns the Builder
 * unshown, so callers can adjust it and must call show themselves.
 */
package net.oschina.app.improve.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * A null listener leaves its button to simply dismiss the dialog. cancelable false stops the
     * back key and outside taps from closing it.
     */
    public static AlertDialog.Builder getConfirmDialog(Context context, String title, String message,
                                                       String positiveText, String negativeText, boolean cancelable,
                                                       DialogInterface.OnClickListener positiveListener,
                                                       DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener);
    }
}
