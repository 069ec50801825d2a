package com.iab.omid.library.microsoft.jsexecutor.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.iab.omid.library.microsoft.jsexecutor.JsExecutor;

import org.json.JSONObject;

/**
 * A {@link JsExecutor} that runs scripts in the app's {@link WebView}. Release leaves the WebView
 * to the app.
 */
public class HostWebViewExecutor implements JsExecutor {

    protected final WebView webView;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    public HostWebViewExecutor(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void evaluate(String jsScript) {
        // WebView calls belong on the main thread and callers may be on any thread. A script still
        // queued when the executor is released is dropped.
        mainHandler.post(() -> {
            if (!released) webView.evaluateJavascript(jsScript, null);
        });
    }

    /**
     * Adds a script element with the resource as its src and the injection id as its id.
     */
    @Override
    public void injectResource(String resourceUrl, String injectionId) {
        evaluate("(function() {\n"
                + "var s = document.createElement('script');\n"
                + "s.src = " + JSONObject.quote(resourceUrl) + ";\n"
                + "s.id = " + JSONObject.quote(injectionId) + ";\n"
                + "document.body.appendChild(s);\n"
                + "})();");
    }

    @Override
    public void release() {
        released = true;
    }
}
