/*
 * Downloads a URL on its own thread into a file in the app's files directory and reports to the
 * handler as bytes arrive. Construct it, then call start. Any IOException, including the one
 * thrown for a non-200 status, ends the download with the failure message.
 */
package com.example.ottweb.utils;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载更新包到应用的files目录（安装器可读）。
 * 给handler发送：1 进度（arg1为百分比），2 完成（obj为文件名），3 失败。
 */
public class AppFileDownUtils extends Thread {
    private final Context mContext;
    private final Handler mHandler;
    private final String mUrl;
    private final String mFileName;

    public AppFileDownUtils(Context context, Handler handler, String url, String fileName) {
        // Only the application context is kept, so the thread never holds an Activity.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mUrl = url;
        mFileName = fileName;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + conn.getResponseCode());
            }
            // getContentLength returns -1 when the size is unknown; total then stays non-positive,
            // so only the completion message is sent.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = mContext.openFileOutput(mFileName, Context.MODE_WORLD_READABLE);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = 0;
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                done += n;
                // With total 2,000,000, reaching 30,000 bytes gives 1 percent. done is a long, so
                // done * 100 cannot overflow for large files.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Sending only on change limits progress messages to about one per percent.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    mHandler.obtainMessage(1, percent, 0).sendToTarget();
                }
            }
            out.close();
            in.close();
            conn.disconnect();
            mHandler.obtainMessage(2, mFileName).sendToTarget();
        } catch (IOException e) {
            mHandler.sendEmptyMessage(3);
        }
    }
}
