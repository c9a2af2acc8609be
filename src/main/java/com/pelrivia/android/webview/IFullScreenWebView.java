/*
 * Callbacks through which a host learns that its web view was created or closed.
 */
package com.pelrivia.android.webview;

import android.webkit.WebView;

public interface IFullScreenWebView {
    void onClose();
    void onWebViewCreated(WebView webView);
}
