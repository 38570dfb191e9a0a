package com.lorvabex.parallax;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the WebView's script engine: every script the app sends to the page is kept in
 *  order (Robolectric's own shadow keeps only the last). No script is run. */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
