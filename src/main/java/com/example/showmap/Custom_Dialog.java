/*
 * Shows a spinner dialog that the user cannot cancel over the given activity, and hides it again.
 * startLoadingDialog must run first, because dismissDialog uses the dialog it stored. A second
 * start replaces the stored dialog, so dismissDialog then hides only the newest one.
 */
package com.example.showmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * The loading dialog shown over the result dialogs: a spinner that the user cannot cancel.
 */
public class Custom_Dialog {

    private final Activity activity;
    private AlertDialog dialog;

    public Custom_Dialog(Activity activity) {
        this.activity = activity;
    }

    void startLoadingDialog() {
        dialog = new AlertDialog.Builder(activity).setView(new ProgressBar(activity)).setCancelable(false).create();
        dialog.show();
    }

    void dismissDialog() {
        dialog.dismiss();
    }
}
