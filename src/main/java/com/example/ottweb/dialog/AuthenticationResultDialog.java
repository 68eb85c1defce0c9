/*
 * Builds a non-cancellable alert that shows the RESULT value of an authentication response and has
 * a single confirm button. A click passes the dialog's positive Button to the caller's
 * View.OnClickListener, so the caller receives a View rather than dialog callbacks.
 */
package com.example.ottweb.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.example.ottweb.entity.response.AuthenticationResponse;

/**
 * 鉴权失败提示框
 */
public class AuthenticationResultDialog extends AlertDialog {

    public AuthenticationResultDialog(Context context, AuthenticationResponse response,
            final View.OnClickListener listener) {
        super(context);
        setTitle("鉴权失败");
        setMessage("鉴权结果：" + response.getRESULT());
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(getButton(which));
            }
        });
    }
}
