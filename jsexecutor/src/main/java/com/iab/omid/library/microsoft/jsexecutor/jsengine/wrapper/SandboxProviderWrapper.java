package com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper;

import androidx.annotation.Nullable;
import androidx.javascriptengine.JavaScriptSandbox;

import com.iab.omid.library.microsoft.jsexecutor.jsengine.JavaScriptSandboxProvider;

/**
 * Wraps the app's {@link JavaScriptSandboxProvider}.
 */
public class SandboxProviderWrapper {
    private final JavaScriptSandboxProvider provider;

    public SandboxProviderWrapper(JavaScriptSandboxProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the provider's sandbox, or null when it gives none.
     */
    @Nullable
    public SandboxWrapper getSandbox() {
        JavaScriptSandbox sandbox = provider.getSandbox();
        return sandbox != null ? new SandboxWrapper(sandbox) : null;
    }
}
