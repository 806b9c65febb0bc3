package com.pritelio.placechat.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Small dialogs shared by the activities.
 */
public class DialogHelper {

    /**
     * Shows a dialog with the title, the message and one OK button. The runnable (may be null)
     * runs when the dialog is closed, by OK or by the back key. For an activity that is already
     * finishing no dialog is shown and the runnable runs at once.
     */
    public static void createAndShowErrorDialog(Context context, String title, String message, final Runnable onOk) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            if (onOk != null) {
                onOk.run();
            }
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.BTN_OK), null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        dialog.show();
    }
}
