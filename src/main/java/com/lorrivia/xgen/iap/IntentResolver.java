/*
 * Builds alert dialogs for error and store-install messages. The title, icon, button label and
 * install message come from resources looked up by name in the host app's package.
 */
package com.lorrivia.xgen.iap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class IntentResolver {

    /**
     * Resolves the id to text first and then delegates, so both overloads produce the same dialog.
     */
    public static Dialog getGeneralErrorDialog(final Context context, int resId) {
        return getGeneralErrorDialog(context, context.getString(resId));
    }

    public static Dialog getGeneralErrorDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Not cancelable, so the back key and outside taps leave it open. The OK button, which
        // only dismisses, is the way to close it.
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getIdentifier("lorrivia_label_lorrivia", "string", context.getPackageName()));
        builder.setIcon(context.getResources().getIdentifier("lorrivia_ic_launcher", "drawable", context.getPackageName()));

        builder.setMessage(message);

        builder.setNegativeButton(context.getResources().getIdentifier("lorrivia_label_ok", "string", context.getPackageName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return (builder.create());

    }

    /**
     * Passes the install message's resource id, so the int overload resolves it to text before
     * building the dialog.
     */
    public static Dialog getIntentStoreDownloaderDialog(final Context appContext, ResolvableIntent resolvableIntent) {

        return getGeneralErrorDialog(
                appContext,
                appContext.getResources().getIdentifier("lorrivia_message_install_app_store", "string", appContext.getPackageName()));
    }
}
