/*
 * Runs each HTTP request on a new thread and delivers the outcome on the main thread. postHttp
 * encodes form pairs into a body and getHttp appends a query string. Both hand off to request,
 * which sends a POST when the body is non-null and a GET when it is null. Either the status and
 * decoded body or an IOException reaches the listener, tagged with the caller's what so one
 * listener can tell requests apart.
 */
package com.example.ottweb.utils.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 在后台线程请求，结果回到主线程
 */
public class HttpComm {
    private static final int TIMEOUT = 15000;
    /**
     * The handler is bound to the main looper, so results reach the main thread whichever thread
     * built this object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** 表单POST */
    public void postHttp(int what, String url, Map<String, String> headers, List<NameValuePair> params,
            OnHttpPostListener listener) {
        StringBuilder body = new StringBuilder();
        try {
            if (params != null) {
                for (NameValuePair p : params) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Pairs (q, "a b") and (n, "1") encode to q=a+b&n=1.
                    body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            }
        } catch (IOException e) {
            // Java always supports UTF-8, so this encoding exception does not arise.
            throw new IllegalStateException(e);
        }
        // A null or empty params list still yields a non-null empty body, so the request goes out
        // as a POST.
        request(what, url, headers, body.toString(), listener);
    }

    /** GET，params为查询串 */
    public void getHttp(int what, String url, Map<String, String> headers, String params,
            OnHttpPostListener listener) {
        if (params != null && params.length() > 0) {
            // A url already holding ?x=1 gets &y=2 appended; a url with no query gets ?y=2.
            url += (url.contains("?") ? "&" : "?") + params;
        }
        request(what, url, headers, null, listener);
    }

    private void request(final int what, final String url, final Map<String, String> headers,
            final String body, final OnHttpPostListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            // Caller headers are set first, so for a POST the Content-Type set
                            // below replaces any value the caller gave.
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    final int status = conn.getResponseCode();
                    // Statuses of 400 and above read the error stream, so an error page's text
                    // arrives with its status rather than as an exception. A null stream leaves
                    // the body empty.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0;) {
                        bytes.write(buffer, 0, n);
                    }
                    conn.disconnect();
                    final String respond = bytes.toString("UTF-8");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpRespondContent(what, status, respond);
                        }
                    });
                } catch (final IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(what, e);
                        }
                    });
                }
            }
        }).start();
    }
}
