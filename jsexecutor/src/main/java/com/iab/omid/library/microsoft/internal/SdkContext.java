package com.iab.omid.library.microsoft.internal;

import android.content.Context;

import com.iab.omid.library.microsoft.jsexecutor.jsengine.JavaScriptSandboxProvider;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper.SandboxProviderWrapper;

/**
 * Holds what the app hands the SDK: its context and, optionally, its JavaScript sandbox provider.
 */
public class SdkContext {

    private static final SdkContext instance = new SdkContext();

    private volatile Context context;
    private volatile SandboxProviderWrapper sandboxProvider;

    public static SdkContext getInstance() {
        return instance;
    }

    private SdkContext() {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SandboxProviderWrapper getSandboxProvider() {
        return sandboxProvider;
    }

    /**
     * A null provider clears it, so executors fall back to the WebView.
     */
    public void setSandboxProvider(JavaScriptSandboxProvider provider) {
        this.sandboxProvider = provider != null ? new SandboxProviderWrapper(provider) : null;
    }
}
