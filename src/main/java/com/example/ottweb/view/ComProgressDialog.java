/*
 * Dialog showing only an indeterminate ProgressBar; it cannot be cancelled, so the caller must
 * dismiss it.
 */
package com.example.ottweb.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载网页时的转圈提示
 */
public class ComProgressDialog extends Dialog {

    public ComProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
