package com.iab.omid.library.microsoft.jsexecutor;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.microsoft.attestation.JsAttestationClient;
import com.iab.omid.library.microsoft.attestation.JsAttestationState;
import com.iab.omid.library.microsoft.internal.SdkContext;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.HttpConnectionFactory;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.JsEngineExecutor;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.ResourceLoader;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.TimerScheduler;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper.SandboxProviderWrapper;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper.SandboxWrapper;
import com.iab.omid.library.microsoft.jsexecutor.webview.HostWebViewExecutor;
import com.iab.omid.library.microsoft.jsexecutor.webview.ManagedWebViewExecutor;
import com.iab.omid.library.microsoft.utils.OmidLogger;

/**
 * Chooses between a JavaScript Sandbox engine and a WebView to run scripts in.
 */
public class JsExecutorFactory {

    private static final JsExecutorFactory instance = new JsExecutorFactory();

    /**
     * Returns the singleton instance of {@link JsExecutorFactory}.
     */
    public static JsExecutorFactory getInstance() {
        return instance;
    }

    private JsExecutorFactory() {
    }

    /**
     * Creates the most appropriate {@link JsExecutor} for the current runtime.
     * <p>
     * The factory inspects the {@link SandboxProviderWrapper} held by
     * {@link SdkContext} and selects one of the following implementations:
     * <ul>
     *   <li>{@link JsEngineExecutor} – when a provider is present
     *       and its {@link SandboxWrapper} reports that
     *       {@code JS_FEATURE_PROMISE_RETURN} is supported.</li>
     *   <li>{@link ManagedWebViewExecutor}
     *       – fallback when the JavaScript Sandbox is not
     *       available or not supported, or when no provider is set.</li>
     * </ul>
     */
    public JsExecutor createExecutor() {
        // Both branches need the context, so it is read before choosing.
        Context context = SdkContext.getInstance().getContext();

        SandboxProviderWrapper provider = SdkContext.getInstance().getSandboxProvider();
        // A missing provider and a provider that returns no sandbox both fall through to the
        // WebView path.
        SandboxWrapper sandbox = provider != null ? provider.getSandbox() : null;
        // Promise returns are required because JsEngineExecutor receives every bridge message as
        // the result of a pending __waitNextMessage promise.
        if (sandbox != null && JsEngineExecutor.isPromiseSupported(sandbox)) {
            OmidLogger.log("JsExecutorFactory: using JsEngineExecutor (JavaScriptSandbox provided and supported)");
            return new JsEngineExecutor(sandbox, new ResourceLoader(new HttpConnectionFactory(context)), new TimerScheduler());
        }

        // WebView fallback, built with an attestation client from the same context and the shared
        // attestation state.
        return new ManagedWebViewExecutor(
                context, JsAttestationClient.create(context), JsAttestationState.getInstance());
    }

    /**
     * Creates a {@link JsExecutor} backed by an existing {@link WebView}.
     *
     * @param webView the pre-initialized {@link WebView} to be wrapped by the executor
     * @return a {@link JsExecutor} instance, or {@code null} if {@code webView} is {@code null}
     */
    public JsExecutor createWebViewExecutor(WebView webView) {
        // A null WebView yields a null executor rather than an exception, so callers must check
        // the result.
        if (webView == null) {
            return null;
        }
        return new HostWebViewExecutor(webView);
    }
}
