/*
 * Two-button alert that reports the user's choice as an int to its own OnClickListener. The
 * constructor sets nothing; setInfo supplies the title, both labels and the listener before the
 * dialog is shown.
 */
package com.example.ottweb.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认/取消对话框；确认时type为1，取消时为0
 */
public class CommonDialog extends AlertDialog {

    public interface OnClickListener {
        void onClick(int type);
    }

    public CommonDialog(Context context) {
        super(context);
    }

    /**
     * The dialog stays cancellable, so the back key closes it without calling the listener.
     */
    public void setInfo(String title, String ok, String cancel, final OnClickListener listener) {
        setTitle(title);
        setButton(BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(1);
            }
        });
        setButton(BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(0);
            }
        });
    }
}
