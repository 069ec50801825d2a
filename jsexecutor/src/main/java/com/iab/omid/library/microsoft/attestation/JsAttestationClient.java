package com.iab.omid.library.microsoft.attestation;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.iab.omid.library.microsoft.utils.OmidLogger;

import org.json.JSONObject;

/**
 * Exposed to a WebView's scripts as omidJsAttestationListener, taking the same messages as the
 * JavaScript sandbox's listener.
 */
public class JsAttestationClient {

    public static JsAttestationClient create(Context context) {
        return new JsAttestationClient();
    }

    private JsAttestationClient() {
    }

    /**
     * Bad JSON, or an "attest" message without "data", is only logged.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String method = msg.optString("method");
            if ("attest".equals(method)) {
                AttestationMessageHandler.handle(msg.getJSONObject("data"));
            } else {
                OmidLogger.log("JsAttestationClient: unsupported method: " + method);
            }
        } catch (Exception e) {
            OmidLogger.log("JsAttestationClient: postMessage error: " + e.getMessage(), e);
        }
    }
}
