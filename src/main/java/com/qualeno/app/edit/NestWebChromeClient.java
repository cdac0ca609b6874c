/*
 * Shows the page's JavaScript confirm() requests as a native dialog titled with the activity's
 * title, and passes the user's choice back to the waiting script. OK confirms the pending
 * JsResult, and Cancel or a back-button dismissal cancels it, so the script receives false.
 */
package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.qualeno.lifx.beta.R;

class NestWebChromeClient extends WebChromeClient {

    /**
     * Supplies only the title shown on each confirm dialog.
     */
    final NestActivity activity;

    NestWebChromeClient(NestActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No neutral button is added, so these two cases cover every button the dialog
                // has.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        result.confirm();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        result.cancel();
                        break;
                }
            }
        };

        new AlertDialog.Builder(view.getContext())
                .setTitle(activity.getTitle())
                .setMessage(message)
                .setNegativeButton(R.string.cancel, listener)
                .setPositiveButton(R.string.ok, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();

        // Returning true tells the WebView this client shows the prompt. The result is settled
        // by the OK or Cancel button, or cancelled when the dialog is dismissed another way.
        return true;
    }
}
