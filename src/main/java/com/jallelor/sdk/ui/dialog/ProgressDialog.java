/*
 * Sets up a horizontal, non-cancelable, determinate progress bar running from 0 to 100, with its
 * number and percent labels hidden by passing null formats.
 */
package com.jallelor.sdk.ui.dialog;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
        setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        setProgressNumberFormat(null);
        setProgressPercentFormat(null);
        setMax(100);
        setCancelable(false);
        setIndeterminate(false);
    }
}
