/*
 * Page-callable api named error; reload ignores its argument and loads the stored failing URL
 * again in the stored WebView.
 */
package com.example.ottweb.webapi;

import android.webkit.WebView;

/**
 * 错误页的api：重试时重新加载出错的地址
 */
public class ErrorApi extends BaseApi {
    private final WebView mWebView;
    private final String mFailingUrl;

    public ErrorApi(WebView webView, String failingUrl) {
        super("error");
        mWebView = webView;
        mFailingUrl = failingUrl;
    }

    public void reload(String param) {
        mWebView.loadUrl(mFailingUrl);
    }
}
