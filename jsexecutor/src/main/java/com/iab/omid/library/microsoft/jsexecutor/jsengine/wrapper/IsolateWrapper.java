/*
 * Passes each call straight to the JavaScriptIsolate it was built with and keeps no other state;
 * SandboxWrapper.createIsolate is where these wrappers come from.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.JavaScriptIsolate;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Wraps a {@link JavaScriptIsolate}.
 */
public class IsolateWrapper {
    private final JavaScriptIsolate isolate;

    public IsolateWrapper(JavaScriptIsolate isolate) {
        this.isolate = isolate;
    }

    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        return isolate.evaluateJavaScriptAsync(code);
    }

    /**
     * The isolate keys callbacks by the callback object, so removing one needs the same object
     * that was added.
     */
    public void addOnTerminatedCallback(Executor executor, Consumer<TerminationInfo> callback) {
        isolate.addOnTerminatedCallback(executor, callback);
    }

    public void removeOnTerminatedCallback(Consumer<TerminationInfo> callback) {
        isolate.removeOnTerminatedCallback(callback);
    }

    public void setConsoleCallback(Executor executor, JavaScriptConsoleCallback callback) {
        isolate.setConsoleCallback(executor, callback);
    }

    public void clearConsoleCallback() {
        isolate.clearConsoleCallback();
    }

    /**
     * After close the isolate takes no more scripts, and evaluateJavaScriptAsync then throws
     * IllegalStateException; a second close does nothing.
     */
    public void close() {
        isolate.close();
    }
}
