/*
 * Runs scripts inside one sandbox isolate, with every isolate operation funnelled through a
 * single-thread executor. The constructor queues isolate creation and the bootstrap, then starts a
 * loop that keeps one __waitNextMessage call pending. Each message the script queues (timer, URL
 * ping, script download, attestation) is dispatched in handleMessage to TimerScheduler,
 * ResourceLoader or the attestation handler. Their results re-enter JavaScript as small
 * omidNative.__x(...) call scripts submitted through evaluate. release sets a one-way flag, stops
 * timers and the loader, then queues the isolate close and executor shutdown behind pending work;
 * isolate termination also triggers release.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.iab.omid.library.microsoft.attestation.AttestationMessageHandler;
import com.iab.omid.library.microsoft.jsexecutor.JsExecutor;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper.IsolateWrapper;
import com.iab.omid.library.microsoft.jsexecutor.jsengine.wrapper.SandboxWrapper;
import com.iab.omid.library.microsoft.utils.OmidLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * A {@link JsExecutor} that runs OMID verification JavaScript inside a
 * {@code JavaScriptSandbox}.
 * <p>
 * This implementation requires the {@code JS_FEATURE_PROMISE_RETURN} feature
 * (checked via {@link #isPromiseSupported(SandboxWrapper)}).
 * <p>
 * <b>Architecture</b>
 * <p>
 * A single dedicated {@link ExecutorService} is used as the engine lane. All
 * session operations ({@code init}, {@code evaluate}, {@code close}) are
 * submitted as tasks, which guarantees mutual exclusion without additional
 * locking. The bootstrap script installs a tiny {@code omidNative} bridge
 * inside the sandbox: native-bound methods queue messages that the host drains
 * via a long-lived promise ({@code __waitNextMessage}) so callbacks, timers,
 * and host services are driven from Android without polling. The bridge also
 * installs {@code omidJsAttestationListener}, which routes attestation
 * messages from the script back through the same queue.
 *
 * @see SandboxWrapper
 */
public class JsEngineExecutor implements JsExecutor {

    /**
     * The engine lane: one thread, tasks run in submission order, so isolate calls never overlap.
     */
    private final ExecutorService executor;
    private final ResourceLoader resourceLoader;
    private final TimerScheduler timers;
    private final SandboxWrapper sandbox;

    /**
     * Flipped to true once by release; checked before queuing or evaluating, so work arriving
     * afterwards is dropped.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Written in the constructor's first queued task and otherwise read only from tasks and future
     * callbacks on executor, so it is set before any later lane task uses it.
     */
    private IsolateWrapper session;

    /**
     * Held in a field because each evaluation of this::onTerminated yields a new object;
     * closeSession must pass the very instance that was added.
     */
    private final Consumer<TerminationInfo> terminationCallback = this::onTerminated;

    public JsEngineExecutor(SandboxWrapper sandbox, ResourceLoader resourceLoader, TimerScheduler timers) {
        this.executor = Executors.newSingleThreadExecutor();
        this.timers = timers;
        this.resourceLoader = resourceLoader;
        this.sandbox = sandbox;
        // Isolate creation runs on the lane, so the constructor does not block, and any script
        // passed to evaluate afterwards is queued behind this setup.
        executor.execute(() -> {
            session = sandbox.createIsolate();
            initSession(sandbox, session);
        });
    }

    /**
     * The bootstrap is submitted before the first wait call, because __waitNextMessage is defined
     * by it. The termination callback is registered first, so isolate death during setup still
     * triggers release.
     */
    private void initSession(SandboxWrapper sandbox, IsolateWrapper session) {
        session.addOnTerminatedCallback(executor, terminationCallback);

        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            session.setConsoleCallback(executor, this::logConsoleMessage);
        }

        // enq hands a message to the single pending waiter pr if there is one, otherwise it
        // appends it to q. Timers and requests share one id counter and one cbs map. For example,
        // a first setTimeout(f, '100') gets id 1 and queues
        // {"delay":100,"id":1,"method":"setTimeout"}. A non-numeric delay becomes 0 through +delay
        // || 0. cancelTimer deletes the cbs entry at once, so a __fireTimer already on its way
        // finds nothing. Attestation postMessage calls enq directly, so those strings reach
        // handleMessage unchanged.
        String bootstrap =
                // IIFE
                "this.omidNative = (function() {\n"
                        // Pending JS callbacks keyed by request id, the outgoing message queue
                        // and the resolver of a pending __waitNextMessage promise
                        + "var cbs = {}, nextId = 1, q = [], pr = null;\n"
                        // Hands a message to the pending waiter, or queues it
                        + "function enq(m) { if (pr) { pr(m); pr = null; } else { q.push(m); } }\n"
                        // Generic callback request pattern (JS -> Java calls). Returns the
                        // allocated callback id.
                        + "function req(m, cb, msg) {\n"
                        + "var id = msg.id = nextId++;\n"
                        + "if (cb) cbs[id] = cb;\n"
                        + "msg.method = m;\n"
                        + "enq(JSON.stringify(msg));\n"
                        + "return id;\n"
                        + "}\n"
                        // Cancel a pending timer on both the JS and the host side
                        + "function cancelTimer(id) {\n"
                        + "delete cbs[id];\n"
                        + "enq(JSON.stringify({method: 'cancelTimer', id: id}));\n"
                        + "}\n"
                        + "globalThis.omidJsAttestationListener = { postMessage: enq };\n"
                        + "return {\n"
                        // Success callback
                        + "__onSuccess: function(id, content) {\n"
                        + "var c = cbs[id]; if (c && c.success) c.success(content); delete cbs[id];\n"
                        + "},\n"
                        // Failure callback
                        + "__onFailure: function(id) {\n"
                        + "var c = cbs[id]; if (c && c.failure) c.failure(); delete cbs[id];\n"
                        + "},\n"
                        // Fire a timer callback — repeating timers stay active
                        + "__fireTimer: function(id) {\n"
                        + "var t = cbs[id]; if (t) { t.fn(); if (!t.repeat) delete cbs[id]; }\n"
                        + "},\n"
                        // Long-lived wait promise — resolves with the next queued message
                        + "__waitNextMessage: function() {\n"
                        + "return new Promise(function(res) {\n"
                        + "if (q.length > 0) res(q.shift()); else pr = res;\n"
                        + "});\n"
                        + "},\n"
                        + "setTimeout: function(fn, delay) {\n"
                        + "return req('setTimeout', {fn: fn, repeat: false}, {delay: (+delay || 0)});\n"
                        + "},\n"
                        + "setInterval: function(fn, delay) {\n"
                        + "return req('setInterval', {fn: fn, repeat: true}, {delay: (+delay || 0)});\n"
                        + "},\n"
                        + "clearTimeout: cancelTimer,\n"
                        + "clearInterval: cancelTimer,\n"
                        + "sendUrl: function(url, sCb, fCb) {\n"
                        + "req('sendUrl', {success: sCb, failure: fCb}, {url: url});\n"
                        + "},\n"
                        + "downloadJavaScriptResource: function(url, sCb, fCb) {\n"
                        + "req('downloadJS', {success: sCb, failure: fCb}, {url: url});\n"
                        + "}\n"
                        + "};\n"
                        + "})();";
        evaluateScript(bootstrap);
        awaitNextMessage();
    }

    /**
     * Runs on the lane because the callback was registered with executor; release then queues the
     * close behind the current task.
     */
    private void onTerminated(TerminationInfo info) {
        OmidLogger.error("JsEngineExecutor: Executor failure: " + info + "; releasing executor");
        release();
    }

    /**
     * Fire-and-forget: any result value is discarded, and failures are only logged.
     */
    private void evaluateScript(String script) {
        evaluateWithCallbacks(script, null,
                error -> OmidLogger.log("JsEngineExecutor: evaluate failure: " + error));
    }

    /**
     * Both callbacks run on executor, which keeps result handling on the same lane as evaluation;
     * after release nothing is submitted to the isolate.
     */
    private void evaluateWithCallbacks(String script, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        if (released.get()) return;
        Futures.addCallback(evaluateToFuture(script),
                new FutureCallback<String>() {
                    private void handleSuccess(String result) {
                        if (onSuccess != null) onSuccess.accept(result);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (onFailure != null) onFailure.accept(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        handleSuccess(result);
                    }
                }, executor);
    }

    /**
     * An IllegalStateException thrown synchronously by the isolate becomes a failed future, so it
     * reaches onFailure instead of escaping the lane task.
     */
    private ListenableFuture<String> evaluateToFuture(String script) {
        try {
            return session.evaluateJavaScriptAsync(script);
        } catch (IllegalStateException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private void logConsoleMessage(JavaScriptConsoleCallback.ConsoleMessage consoleMessage) {
        // The console's info, error and warning levels map to the log's. Every other level goes to
        // the plain log.
        switch (consoleMessage.getLevel()) {
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_INFO:
                OmidLogger.info(consoleMessage.getMessage());
                break;
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_ERROR:
                OmidLogger.error(consoleMessage.getMessage());
                break;
            case JavaScriptConsoleCallback.ConsoleMessage.LEVEL_WARNING:
                OmidLogger.warn(consoleMessage.getMessage());
                break;
            default:
                OmidLogger.log(consoleMessage.getMessage());
                break;
        }
    }

    /**
     * Keeps exactly one wait promise outstanding, matching the single resolver pr in the
     * bootstrap. Success and failure both re-arm it, and the loop ends once released makes
     * evaluateWithCallbacks return early.
     */
    private void awaitNextMessage() {
        evaluateWithCallbacks(
                buildCallScript("__waitNextMessage"),
                result -> {
                    handleMessage(result);
                    awaitNextMessage();
                },
                error -> awaitNextMessage());
    }

    /**
     * Fields read with optInt/optLong default to 0 when absent. A missing "data" object makes
     * getJSONObject throw. All exceptions are caught and logged, so a bad message never stops the
     * wait loop.
     */
    private void handleMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String method = msg.optString("method");
            switch (method) {
                case "setTimeout": {
                    int id = msg.optInt("id");
                    // The task fires on the scheduler's thread; fireTimer hops back onto the lane
                    // through evaluate.
                    timers.schedule(id, msg.optLong("delay"), false, () -> fireTimer(id));
                    break;
                }
                case "setInterval": {
                    int id = msg.optInt("id");
                    timers.schedule(id, msg.optLong("delay"), true, () -> fireTimer(id));
                    break;
                }
                case "cancelTimer": {
                    timers.cancel(msg.optInt("id"));
                    break;
                }
                case "sendUrl": {
                    int id = msg.optInt("id");
                    // A successful ping passes null content, so the script's success callback
                    // receives JavaScript null.
                    resourceLoader.downloadResource(
                            msg.optString("url"),
                            unused -> notifySuccess(id, null),
                            error -> notifyFailure(id));
                    break;
                }
                case "downloadJS": {
                    int id = msg.optInt("id");
                    // The downloaded body goes back to the script's success callback as a quoted
                    // string literal.
                    resourceLoader.fetchContent(
                            msg.optString("url"),
                            content -> notifySuccess(id, content),
                            error -> notifyFailure(id));
                    break;
                }
                case "attest":
                    // Attestation messages carry their payload under "data" and are handed on
                    // without going through the callback map.
                    AttestationMessageHandler.handle(msg.getJSONObject("data"));
                    break;
                default:
                    OmidLogger.log("JsEngineExecutor: unsupported method: " + method);
                    break;
            }
        } catch (Exception e) {
            OmidLogger.log("JsEngineExecutor: handleMessage error: " + e.getMessage(), e);
        }
    }

    private void fireTimer(int id) {
        // For id 4 this evaluates omidNative.__fireTimer(4); repeating timers stay registered on
        // the JavaScript side.
        evaluate(buildCallScript("__fireTimer", id));
    }

    private void notifySuccess(int id, String content) {
        // JSONObject.quote makes a JavaScript string literal, so content a"b becomes "a\"b" and
        // cannot break out of the call script.
        String contentJs = (content != null) ? JSONObject.quote(content) : "null";
        evaluate(buildCallScript("__onSuccess", id, contentJs));
    }

    private void notifyFailure(int id) {
        evaluate(buildCallScript("__onFailure", id));
    }

    /**
     * Arguments are appended with their toString text, unquoted, so callers must pass numbers or
     * ready-made literals. For example ("__onSuccess", 3, "null") gives
     * omidNative.__onSuccess(3,null).
     */
    private static String buildCallScript(String method, Object... args) {
        StringBuilder sb = new StringBuilder("omidNative.").append(method).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(args[i]);
        }
        return sb.append(")").toString();
    }

    @Override
    public void evaluate(String jsScript) {
        // The flag check skips work early. The catch covers a release whose shutdown lands between
        // this check and execute.
        if (released.get()) return;
        try {
            executor.execute(() -> evaluateScript(jsScript));
        } catch (RejectedExecutionException e) {
            OmidLogger.log("JsEngineExecutor: executor was released before script could be evaluated");
        }
    }

    @Override
    public void injectResource(String resourceUrl, String injectionId) {
        resourceLoader.fetchContent(
                resourceUrl,
                content -> {
                    String template = "(function(injectionId) {\n"
                            + "var scopedProps = new Proxy(this.omidVerificationProperties || {}, {\n"
                            + "get: function(target, prop) {\n"
                            + "return prop === 'injectionId' ? injectionId : Reflect.get(target, prop);\n"
                            + "}\n"
                            + "});\n"
                            + "var scopedGlobal = new Proxy(this, {\n"
                            + "get: function(target, prop) {\n"
                            + "return prop === 'omidVerificationProperties' ? scopedProps : Reflect.get(target, prop);\n"
                            + "}\n"
                            + "});\n"
                            + "return (function(globalThis, omidVerificationProperties) {\n%1$s\n}).call(scopedGlobal, scopedGlobal, scopedProps);\n"
                            + "}).call(this, %2$s);";
                    // The template's only format specifiers are the two positional placeholders,
                    // so % characters inside content are copied unchanged.
                    String js = String.format(template, content, JSONObject.quote(injectionId));

                    evaluate(js);
                },
                error -> OmidLogger.info("JsEngineExecutor: failed to inject JS resource from: " + resourceUrl + ", error: " + error.getMessage()));
    }

    @Override
    public void release() {
        // compareAndSet lets only the first caller proceed, including a release triggered by
        // termination.
        if (!released.compareAndSet(false, true)) return;
        // Timers and the loader stop first, so no new callbacks race the close.
        timers.cancelAll();
        resourceLoader.shutdown();
        // Queued rather than run inline: tasks already on the lane finish first, but they see
        // released and skip evaluation. Shutting the executor down inside the same task means
        // later execute calls are rejected, and evaluate catches that rejection.
        executor.execute(() -> {
            closeSession();
            executor.shutdown();
        });
    }

    /**
     * Checked by the factory before construction; the wait loop depends on evaluations returning
     * promise results.
     */
    public static boolean isPromiseSupported(SandboxWrapper sandbox) {
        return sandbox.isFeatureSupported("JS_FEATURE_PROMISE_RETURN");
    }

    /**
     * Undoes initSession's registrations under the same feature check, then closes the isolate; it
     * runs only on the lane, after any pending tasks.
     */
    private void closeSession() {
        session.removeOnTerminatedCallback(terminationCallback);
        if (sandbox.isFeatureSupported("JS_FEATURE_CONSOLE_MESSAGING")) {
            session.clearConsoleCallback();
        }
        session.close();
    }
}
