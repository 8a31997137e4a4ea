/*
 * Builds, but does not show, a one-button error alert with a fixed icon and title; the resource-id
 * overload resolves the text and delegates to the string overload.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyrimex.android.R;

/**
 * Factory to create error dialogs
 */
public class DialogFactory {


    /**
     * An id missing from ctx's resources throws Resources.NotFoundException.
     */
    public static AlertDialog createErrorDialog(Context ctx, int errResId) {
        return createErrorDialog(ctx, ctx.getResources().getString(errResId));
    }

    public static AlertDialog createErrorDialog(Context ctx, String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // The OK button cancels the dialog, which also fires any cancel listener the caller adds.
        builder.setIcon(R.drawable.ic_error)
                .setTitle(R.string.error_title)
                .setMessage(errMsg)
                .setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // close dialog
                        dialog.cancel();
                    }
                });


        // The caller must call show() on the returned dialog.
        return builder.create();
    }
}
