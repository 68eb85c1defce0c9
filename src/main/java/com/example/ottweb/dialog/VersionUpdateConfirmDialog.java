/*
 * Asks whether to update, sending the positive button to versionUpdate and the negative button to
 * cancleUpdate on the one listener passed in. The dialog stays cancellable, so closing it with the
 * back key calls neither method.
 */
package com.example.ottweb.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 版本更新确认框
 */
public class VersionUpdateConfirmDialog extends AlertDialog {

    public interface ConfirmListener {
        void versionUpdate();

        void cancleUpdate();
    }

    public VersionUpdateConfirmDialog(Context context, final ConfirmListener listener) {
        super(context);
        setTitle("有新版本，是否更新？");
        setButton(BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.versionUpdate();
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.cancleUpdate();
            }
        });
    }
}
