package com.htc.viveglass.sdk;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Plain dialogs of the SDK.
 */
class DialogUtils {

    interface DialogResultListener {
        void onResult(boolean bOK);
    }

    /**
     * Shows a grant/reject dialog; the listener gets true for grant, false for reject or cancel.
     */
    static void showConfirmationDialog(Activity activity, int titleRes, String message,
            DialogResultListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(R.string.btn_grant, (dialog, which) -> listener.onResult(true))
                .setNegativeButton(R.string.btn_reject, (dialog, which) -> listener.onResult(false))
                .setOnCancelListener(dialog -> listener.onResult(false))
                .show();
    }
}
