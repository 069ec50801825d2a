package com.iab.omid.library.microsoft.jsexecutor.webview;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.microsoft.attestation.JsAttestationClient;
import com.iab.omid.library.microsoft.attestation.JsAttestationState;

/**
 * A {@link HostWebViewExecutor} over a WebView of its own, which exposes the attestation client to
 * its scripts as omidJsAttestationListener and is destroyed on release.
 */
public class ManagedWebViewExecutor extends HostWebViewExecutor {

    /**
     * The attestation client records into the shared state itself, so the state is not used here.
     */
    public ManagedWebViewExecutor(Context context, JsAttestationClient jsAttestationClient,
                                  JsAttestationState jsAttestationState) {
        super(createWebView(context, jsAttestationClient));
    }

    private static WebView createWebView(Context context, JsAttestationClient jsAttestationClient) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsAttestationClient, "omidJsAttestationListener");
        // An added interface reaches scripts from the next page load on.
        webView.loadUrl("about:blank");
        return webView;
    }

    @Override
    public void release() {
        super.release();
        mainHandler.post(webView::destroy);
    }
}
