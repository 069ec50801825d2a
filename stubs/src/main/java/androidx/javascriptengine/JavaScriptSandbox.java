/*
 * Stand-in for androidx.javascriptengine.JavaScriptSandbox, which no registry here serves and whose
 * real form runs scripts in a service of the device's WebView. Here each isolate runs its scripts
 * in Rhino. Only the members that the project calls.
 */
package androidx.javascriptengine;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class JavaScriptSandbox implements AutoCloseable {

    private final List<JavaScriptIsolate> isolates = new ArrayList<>();
    private boolean closed;

    private JavaScriptSandbox() {
    }

    /** How an app gets a sandbox; this one is connected at once. */
    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox());
    }

    public boolean isFeatureSupported(String feature) {
        return "JS_FEATURE_PROMISE_RETURN".equals(feature) || "JS_FEATURE_CONSOLE_MESSAGING".equals(feature);
    }

    public synchronized JavaScriptIsolate createIsolate() {
        if (closed) throw new IllegalStateException("sandbox is closed");
        JavaScriptIsolate isolate = new JavaScriptIsolate();
        isolates.add(isolate);
        return isolate;
    }

    /** Ends every isolate; their terminated callbacks are told. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (JavaScriptIsolate isolate : isolates) {
            isolate.terminate(new TerminationInfo("sandbox closed"));
        }
        isolates.clear();
    }
}
