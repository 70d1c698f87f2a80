/*
 * Builds alert dialogs that can't be dismissed with back or an outside touch, and shows them from
 * plain strings or string resource ids with at most one positive button.
 */
package com.qualedex.naga;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    public static AlertDialog.Builder createBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        return builder;
    }

    public static void showDialog(Context context, String title, String message, String button,
                                  DialogInterface.OnClickListener onclick) {
        AlertDialog.Builder builder = createBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A null or empty label adds no button, and onclick then goes unused.
        if (button != null && !button.isEmpty()) {
            builder.setPositiveButton(button, onclick);
        }
        builder.show();
    }

    public static void showDialogWithResIds(Context context, int titleResId, int messageResId, int buttonResId,
                                            DialogInterface.OnClickListener onclick) {
        // All three ids are resolved, so each must exist; a missing id makes getString throw
        // instead of yielding null.
        showDialog(context, context.getString(titleResId), context.getString(messageResId),
                context.getString(buttonResId), onclick);
    }
}
