package com.example.ottweb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.PortalServer;

/**
 * Plays the box's part for the launcher and the tests: starts the stub portal once and points the
 * app at it (before HttpContains is read), and plays the WebView, which under Robolectric loads
 * nothing: it fetches each page the app loads, reports start, finish or error to the app's
 * WebViewClient, follows a page's refresh, and clicks links by handing their URL to the client.
 */
public final class WebHost {
    private static final Pattern REFRESH = Pattern.compile("http-equiv=\"refresh\" content=\"\\d+;url=([^\"]+)\"");
    private static final Map<WebView, String[]> PAGES = new WeakHashMap<>();
    /** Told each page that a WebView is asked to load (the launcher prints them). */
    static Consumer<String> loads = url -> { };

    static {
        if (System.getProperty("ottweb.webroot") == null) {
            try {
                System.setProperty("ottweb.webroot", PortalServer.start(0).baseUrl());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private WebHost() {
    }

    public static String root() {
        return System.getProperty("ottweb.webroot");
    }

    /** Lets the main looper's clock run this long. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs r, then the main looper until the HTTP threads it led to have answered. */
    public static void settle(Runnable r) {
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        r.run();
        boolean joined, ran;
        do {
            joined = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (seen.add(t) && t.getName().startsWith("Thread-")) {
                    joined = true;
                    try { t.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
            }
            ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (joined || ran);
    }

    /** Runs the main looper until the condition holds (HTTP answers come from other threads). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Loads what the app last asked the WebView to load, and the pages it refreshes to. */
    public static void serve(WebView view) {
        String url;
        while ((url = shadowOf(view).getLastLoadedUrl()) != null && !url.startsWith("javascript:")
                && !url.equals(served(view)[0])) {
            WebViewClient client = shadowOf(view).getWebViewClient();
            loads.accept(url);
            PAGES.put(view, new String[] { url, "" });
            client.onPageStarted(view, url, null);
            try {
                String html = fetch(url);
                PAGES.put(view, new String[] { url, html });
                client.onPageFinished(view, url);
                Matcher m = REFRESH.matcher(html);
                if (m.find()) {
                    view.loadUrl(URI.create(url).resolve(m.group(1)).toString());
                }
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the link with this text on the WebView's page. */
    public static void click(WebView view, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(served(view)[1]);
        if (!m.find()) {
            throw new IllegalArgumentException("no link '" + text + "' on " + served(view)[0]);
        }
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1).replace("&amp;", "&"))) {
            view.loadUrl(m.group(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        serve(view);
    }

    /** The URL and HTML of the page the WebView shows. */
    public static String[] served(WebView view) {
        String[] page = PAGES.get(view);
        return page == null ? new String[] { null, "" } : page;
    }

    private static String fetch(String url) throws IOException {
        String asset = "file:///android_asset/";
        try (InputStream in = url.startsWith(asset)
                ? RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))
                : new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
