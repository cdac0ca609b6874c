/*
 * Shows an OK/Cancel alert. Both buttons call the same listener, which tells them apart by the
 * button argument it receives. A title or message id of 0 leaves that part out.
 */
package com.qualeno.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.qualeno.lifx.beta.R;

public class DialogPrompts {

    public static void showConfirmDialog(Context context, int titleId, int msgId, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener);

        if (msgId != 0) {
            builder.setMessage(msgId);
        }
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        builder.show();
    }
}
