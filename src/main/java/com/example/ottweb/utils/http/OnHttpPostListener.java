/*
 * Both callbacks carry the caller's what value to identify the request.
 */
package com.example.ottweb.utils.http;

/**
 * 网络请求的回调，均在主线程
 */
public interface OnHttpPostListener {

    void onHttpRespondContent(int what, int status, String respond);

    void onException(int what, Exception exception);
}
