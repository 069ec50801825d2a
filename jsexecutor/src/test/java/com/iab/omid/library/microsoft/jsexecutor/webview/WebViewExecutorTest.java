/*
 * Covers the WebView path under Robolectric: with no sandbox provider, or one that returns none,
 * the factory gives a managed executor carrying the attestation listener, and an app's WebView
 * gets a host executor. Scripts are checked by idling the main looper, since evaluate only posts
 * to it, then reading the shadow WebView's last evaluated script.
 */
package com.iab.omid.library.microsoft.jsexecutor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.iab.omid.library.microsoft.attestation.JsAttestationClient;
import com.iab.omid.library.microsoft.attestation.JsAttestationState;
import com.iab.omid.library.microsoft.internal.SdkContext;
import com.iab.omid.library.microsoft.jsexecutor.JsExecutor;
import com.iab.omid.library.microsoft.jsexecutor.JsExecutorFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewExecutorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SdkContext.getInstance().setContext(context);
        // Clears a provider another test may have left in the shared SdkContext, so createExecutor
        // takes the WebView path.
        SdkContext.getInstance().setSandboxProvider(null);
    }

    private static String evaluatedBy(JsExecutor executor, String script) {
        executor.evaluate(script);
        // Runs the posted evaluate task; without it the WebView would not yet have seen the
        // script.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(((HostWebViewExecutor) executor).webView).getLastEvaluatedJavascript();
    }

    @Test
    public void withoutASandboxScriptsRunInAManagedWebViewWithTheListener() {
        JsExecutor executor = JsExecutorFactory.getInstance().createExecutor();
        // A provider that returns no sandbox must also fall back to the WebView.
        SdkContext.getInstance().setSandboxProvider(() -> null);
        JsExecutor noSandbox = JsExecutorFactory.getInstance().createExecutor();

        for (JsExecutor managed : new JsExecutor[] {executor, noSandbox}) {
            assertTrue(managed instanceof ManagedWebViewExecutor);
            ShadowWebView webView = shadowOf(((ManagedWebViewExecutor) managed).webView);
            assertTrue(webView.getJavascriptInterface("omidJsAttestationListener") instanceof JsAttestationClient);
            // The script reaches the WebView unchanged.
            assertEquals("1 + 1", evaluatedBy(managed, "1 + 1"));
        }
    }

    @Test
    public void anAppsWebViewGetsScriptsAndInjectedScriptElements() {
        // A null WebView gets null back, not an executor.
        assertNull(JsExecutorFactory.getInstance().createWebViewExecutor(null));
        JsExecutor executor = JsExecutorFactory.getInstance().createWebViewExecutor(new WebView(context));
        assertTrue(executor instanceof HostWebViewExecutor);
        assertEquals("2 + 2", evaluatedBy(executor, "2 + 2"));

        // The double quote in the id checks that the generated script quotes it correctly.
        executor.injectResource("https://example.test/v.js", "id\"1");
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(((HostWebViewExecutor) executor).webView).getLastEvaluatedJavascript();
        // Run against a stand-in document, the script adds one script element with both set.
        try (org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter()) {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var added = [], document = {createElement: function(tag) { return {tag: tag}; },"
                    + " body: {appendChild: function(e) { added.push(e); }}};", "document", 1, null);
            // Same scope, so the injection script's document calls land on the object defined just
            // above.
            cx.evaluateString(scope, js, "injection", 1, null);
            // Expects one element, tagged script, with src and id set exactly and the double quote
            // intact.
            assertEquals("1 script https://example.test/v.js id\"1", cx.evaluateString(scope,
                    "added.length + ' ' + added[0].tag + ' ' + added[0].src + ' ' + added[0].id", "check", 1, null));
        }
    }

    @Test
    public void releaseDestroysOnlyTheManagedWebViewAndStopsScripts() {
        HostWebViewExecutor managed = (HostWebViewExecutor) JsExecutorFactory.getInstance().createExecutor();
        HostWebViewExecutor host = (HostWebViewExecutor) JsExecutorFactory.getInstance()
                .createWebViewExecutor(new WebView(context));
        for (HostWebViewExecutor executor : new HostWebViewExecutor[] {managed, host}) {
            // This script is evaluated before release, so 'before' is the last one the WebView
            // saw.
            evaluatedBy(executor, "before");
            executor.release();
            // Still 'before': the queued 'after' task found the executor released and dropped the
            // script.
            assertEquals("before", evaluatedBy(executor, "after"));
        }
        // Only the managed executor owns its WebView, so only it destroys it; the app's WebView is
        // left alone.
        assertTrue(shadowOf(managed.webView).wasDestroyCalled());
        assertFalse(shadowOf(host.webView).wasDestroyCalled());
    }

    @Test
    public void theManagedWebViewsListenerRecordsAttestationAndDropsBadMessages() throws Exception {
        ManagedWebViewExecutor executor = (ManagedWebViewExecutor) JsExecutorFactory.getInstance().createExecutor();
        JsAttestationClient listener = (JsAttestationClient) shadowOf(executor.webView)
                .getJavascriptInterface("omidJsAttestationListener");
        // The good message goes first, so the later bad ones must not overwrite or clear the
        // recorded data.
        listener.postMessage("{\"method\":\"attest\",\"data\":{\"token\":\"t2\"}}");
        listener.postMessage("not json");
        listener.postMessage("{\"method\":\"attest\"}");
        // postMessage is called directly here and runs synchronously, so the state can be read
        // without polling.
        assertEquals("t2", JsAttestationState.getInstance().getAttestationData().getString("token"));
    }
}
