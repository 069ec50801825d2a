/*
 * Passes feature checks to the wrapped JavaScriptSandbox and wraps each isolate it creates in a
 * new IsolateWrapper, so callers only see wrapper types.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper;

import androidx.javascriptengine.JavaScriptSandbox;

/**
 * Wraps a {@link JavaScriptSandbox}.
 */
public class SandboxWrapper {
    private final JavaScriptSandbox sandbox;

    public SandboxWrapper(JavaScriptSandbox sandbox) {
        this.sandbox = sandbox;
    }

    public boolean isFeatureSupported(String feature) {
        return sandbox.isFeatureSupported(feature);
    }

    public IsolateWrapper createIsolate() {
        return new IsolateWrapper(sandbox.createIsolate());
    }
}
