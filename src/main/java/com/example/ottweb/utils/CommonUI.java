/*
 * Shows text as a long-duration toast in the given context.
 */
package com.example.ottweb.utils;

import android.content.Context;
import android.widget.Toast;

public class CommonUI {

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
