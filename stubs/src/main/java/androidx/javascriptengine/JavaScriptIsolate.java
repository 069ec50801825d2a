/*
 * Stand-in for androidx.javascriptengine.JavaScriptIsolate (see JavaScriptSandbox): one Rhino
 * global scope, whose scripts run one at a time, in order, on the isolate's own thread.
 */
package androidx.javascriptengine;

import androidx.core.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativePromise;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class JavaScriptIsolate implements AutoCloseable {

    /** In the order of their levels 1, 2, 4, 8 and 16. */
    private static final String[] CONSOLE_METHODS = {"log", "debug", "info", "error", "warn"};

    /** Holds the Rhino context, entered by the first task and left by the last. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Map<Consumer<TerminationInfo>, Executor> terminatedCallbacks = new ConcurrentHashMap<>();
    private volatile java.util.function.Consumer<JavaScriptConsoleCallback.ConsoleMessage> console;
    private Context cx;
    private Scriptable scope;

    JavaScriptIsolate() {
        run(() -> {
            cx = Context.enter();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
            scope = cx.initStandardObjects();
            Scriptable consoleObject = cx.newObject(scope);
            for (int i = 0; i < CONSOLE_METHODS.length; i++) {
                int level = 1 << i;
                ScriptableObject.putProperty(consoleObject, CONSOLE_METHODS[i],
                        function(args -> toConsole(level, args)));
            }
            ScriptableObject.putProperty(scope, "console", consoleObject);
        });
    }

    /**
     * Runs the script after those given before. The future gets its result as a string or, where
     * it is a Promise, what the Promise settles to; a thrown error or a rejection fails it.
     *
     * @throws IllegalStateException once the isolate is closed
     */
    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        SettableFuture<String> result = SettableFuture.create();
        run(() -> {
            try {
                Object value = cx.evaluateString(scope, code, "script", 1, null);
                if (value instanceof NativePromise) {
                    Function then = (Function) ScriptableObject.getProperty((Scriptable) value, "then");
                    then.call(cx, scope, (Scriptable) value, new Object[] {
                            function(args -> result.set(Context.toString(args[0]))),
                            function(args -> result.setException(
                                    new IllegalStateException("Promise rejected: " + Context.toString(args[0]))))});
                } else {
                    result.set(Context.toString(value));
                }
            } catch (RuntimeException e) {
                result.setException(e);
            }
            // Settles promises, this script's and those that it resolved for earlier scripts.
            cx.processMicrotasks();
        });
        return result;
    }

    public void addOnTerminatedCallback(Executor executor, Consumer<TerminationInfo> callback) {
        terminatedCallbacks.put(callback, executor);
    }

    public void removeOnTerminatedCallback(Consumer<TerminationInfo> callback) {
        terminatedCallbacks.remove(callback);
    }

    public void setConsoleCallback(Executor executor, JavaScriptConsoleCallback callback) {
        console = message -> executor.execute(() -> callback.onConsoleMessage(message));
    }

    public void clearConsoleCallback() {
        console = null;
    }

    @Override
    public synchronized void close() {
        if (thread.isShutdown()) return;
        run(Context::exit);
        thread.shutdown();
    }

    /**
     * The sandbox ended: the terminated callbacks are told, then the isolate is closed. A callback
     * whose executor was shut down meanwhile, as its owner closed the isolate, is not told.
     */
    void terminate(TerminationInfo info) {
        terminatedCallbacks.forEach((callback, executor) -> {
            try {
                executor.execute(() -> callback.accept(info));
            } catch (RejectedExecutionException ignored) {
            }
        });
        close();
    }

    private void run(Runnable task) {
        try {
            thread.execute(task);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("isolate is closed", e);
        }
    }

    private void toConsole(int level, Object[] args) {
        java.util.function.Consumer<JavaScriptConsoleCallback.ConsoleMessage> target = console;
        if (target == null) return;
        StringJoiner text = new StringJoiner(" ");
        for (Object arg : args) {
            text.add(Context.toString(arg));
        }
        target.accept(new JavaScriptConsoleCallback.ConsoleMessage(level, text.toString()));
    }

    /** A JavaScript function that hands its arguments to Java and returns undefined. */
    private LambdaFunction function(java.util.function.Consumer<Object[]> body) {
        return new LambdaFunction(scope, 1, (c, s, thisObj, args) -> {
            body.accept(args);
            return Undefined.instance;
        });
    }
}
