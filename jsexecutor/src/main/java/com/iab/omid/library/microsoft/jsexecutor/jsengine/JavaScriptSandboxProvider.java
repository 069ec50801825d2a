/*
 * Supplies a JavaScript sandbox instance, or null when none is available.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import androidx.annotation.Nullable;
import androidx.javascriptengine.JavaScriptSandbox;

public interface JavaScriptSandboxProvider {
    @Nullable JavaScriptSandbox getSandbox();
}
