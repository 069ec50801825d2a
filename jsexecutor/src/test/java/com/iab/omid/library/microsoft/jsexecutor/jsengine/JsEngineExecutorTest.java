/*
 * Runs the sandbox-backed executor under Robolectric and checks it through the OMIDLIB log: script
 * order, omidNative timers, downloads and pings against a local HTTP server, resource injection,
 * console levels, release, sandbox shutdown and the attestation listener. setUp connects a sandbox
 * and registers it in the shared SdkContext before asking the factory for an executor; tearDown
 * undoes this. Checks poll with a five-second deadline because scripts run on the isolate's own
 * thread.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import androidx.javascriptengine.JavaScriptSandbox;

import com.iab.omid.library.microsoft.attestation.JsAttestationState;
import com.iab.omid.library.microsoft.internal.SdkContext;
import com.iab.omid.library.microsoft.jsexecutor.JsExecutor;
import com.iab.omid.library.microsoft.jsexecutor.JsExecutorFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsEngineExecutorTest {

    private JavaScriptSandbox sandbox;
    private JsExecutor executor;
    private HttpServer server;
    /**
     * Atomic because the server's handler increments it on the server's thread.
     */
    private final AtomicInteger pings = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).get();
        SdkContext.getInstance().setContext(context);
        SdkContext.getInstance().setSandboxProvider(() -> sandbox);
        // Created after the provider is set, so the factory can see the sandbox.
        executor = JsExecutorFactory.getInstance().createExecutor();
    }

    @After
    public void tearDown() {
        executor.release();
        sandbox.close();
        // Cleared so this closed sandbox cannot reach executors that later tests create.
        SdkContext.getInstance().setSandboxProvider(null);
        if (server != null) server.stop(0);
    }

    /**
     * Script console output is checked here, as it reaches the log under OMIDLIB.
     */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("OMIDLIB").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Fails with the whole log on timeout, so a missing message is easy to spot.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; logged: " + logged(), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static void awaitLogged(String message) throws InterruptedException {
        await(() -> logged().contains(message));
    }

    /** Serves /script.js and counts the GETs of /ping; every other path is 404. */
    private String serve(String script) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ping")) pings.incrementAndGet();
            byte[] body = script.getBytes(StandardCharsets.UTF_8);
            boolean found = path.equals("/script.js") || path.equals("/ping");
            // A length of -1 means no body, which the 404 needs; /ping is answered with the script
            // text just like /script.js.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void aProvidedSandboxRunsTheScriptsInOrder() throws Exception {
        // With a provider that returns a sandbox, the factory picks the engine executor rather
        // than a WebView.
        assertTrue(executor instanceof JsEngineExecutor);
        executor.evaluate("var n = 1;");
        executor.evaluate("n = n * 10;");
        executor.evaluate("console.log('n=' + n);");
        // n=10 needs all three scripts in the given order in one global scope; swapping the last
        // two would log n=1.
        awaitLogged("n=10");
    }

    @Test
    public void timersFireOnceRepeatUntilClearedAndCancel() throws Exception {
        // A 50 ms timeout, a 10 ms timeout cancelled at once, and a 20 ms interval that clears
        // itself on tick 3 and reports 200 ms later.
        executor.evaluate("var t0 = Date.now(), ticks = 0;\n"
                + "omidNative.setTimeout(function() { console.log('timeout after ' + (Date.now() - t0 >= 50)); }, 50);\n"
                + "omidNative.clearTimeout(omidNative.setTimeout(function() { console.log('cancelled fired'); }, 10));\n"
                + "var interval = omidNative.setInterval(function() {\n"
                + "  if (++ticks === 3) {\n"
                + "    omidNative.clearInterval(interval);\n"
                + "    omidNative.setTimeout(function() { console.log('ticks=' + ticks); }, 200);\n"
                + "  }\n"
                + "}, 20);");
        // A fourth tick would fit in those 200 ms, so ticks=3 shows the interval stopped when
        // cleared.
        awaitLogged("ticks=3");
        // ticks=3 comes at least 260 ms in (3 × 20 + 200), well after the 50 ms timeout; exactly
        // one match means it fired once.
        assertEquals(List.of("timeout after true"),
                logged().stream().filter(m -> m.startsWith("timeout")).collect(Collectors.toList()));
        assertFalse(logged().contains("cancelled fired"));
    }

    @Test
    public void downloadsHandTheBodyOnAndPingsReachTheServer() throws Exception {
        String base = serve("the body");
        executor.evaluate("function report(what) { return function(body) { console.log(what + ' ' + body); }; }\n"
                + "omidNative.downloadJavaScriptResource('" + base + "/script.js', report('ok'), report('failed'));\n"
                + "omidNative.downloadJavaScriptResource('" + base + "/missing.js', report('ok'), report('missing failed'));\n"
                + "omidNative.sendUrl('" + base + "/ping', report('pinged'), report('ping failed'));");
        awaitLogged("ok the body");
        // A 404 download calls the failure callback with no argument, hence undefined.
        awaitLogged("missing failed undefined");
        // A ping's success callback gets null, not the response body.
        awaitLogged("pinged null");
        // Downloads do not touch /ping, so the count is the sendUrl request alone.
        assertEquals(1, pings.get());
    }

    @Test
    public void anInjectedScriptReadsItsInjectionId() throws Exception {
        String base = serve("console.log('injected as ' + omidVerificationProperties.injectionId"
                + " + ' ' + globalThis.omidVerificationProperties.injectionId);");
        executor.evaluate("this.omidVerificationProperties = {injectionId: 'page'};");
        // The apostrophe checks the id reaches the injected script intact; the page had set 'page'
        // first.
        executor.injectResource(base + "/script.js", "id'1");
        awaitLogged("injected as id'1 id'1");
    }

    @Test
    public void consoleMessagesAreLoggedAtTheirLevel() throws Exception {
        executor.evaluate("console.log('l'); console.debug('d'); console.info('i'); console.error('e'); console.warn('w');");
        awaitLogged("w");
        // log and debug both map to Android's debug level.
        int[] levels = {Log.DEBUG, Log.DEBUG, Log.INFO, Log.ERROR, Log.WARN};
        String[] messages = {"l", "d", "i", "e", "w"};
        for (int i = 0; i < levels.length; i++) {
            String message = messages[i];
            assertEquals(message, levels[i], ShadowLog.getLogsForTag("OMIDLIB").stream()
                    .filter(item -> item.msg.equals(message)).findFirst().get().type);
        }
    }

    @Test
    public void releaseStopsTimersLoadsAndLaterScripts() throws Exception {
        String base = serve("");
        executor.evaluate("omidNative.setInterval(function() { console.log('tick'); }, 10);");
        awaitLogged("tick");
        executor.release();
        // Lets anything already queued at release reach the log before the count is taken.
        Thread.sleep(100);
        int ticks = logged().size();
        executor.evaluate("console.log('after release');");
        executor.injectResource(base + "/ping", "late");
        Thread.sleep(200);
        // Same size means no tick and no output from the later script; zero pings means the
        // injection never loaded.
        assertEquals(ticks, logged().size());
        assertEquals(0, pings.get());
    }

    @Test
    public void aSandboxClosedUnderALiveExecutorReleasesIt() throws Exception {
        executor.evaluate("omidNative.setInterval(function() {}, 10); console.log('live');");
        awaitLogged("live");
        // The expected line carries the sandbox's termination info and shows the executor
        // releasing itself.
        sandbox.close();
        awaitLogged("JsEngineExecutor: Executor failure: TerminationInfo: sandbox closed; releasing executor");
    }

    @Test
    public void attestationDataPostedByAScriptIsRecordedPastBadMessages() throws Exception {
        // The state is process-wide; a value left by another test would end the wait at once.
        JsAttestationState.getInstance().setAttestationData(null);
        // Bad JSON and an attest without data are only logged, so the third, good message must
        // still be recorded.
        executor.evaluate("omidJsAttestationListener.postMessage('not json');\n"
                + "omidJsAttestationListener.postMessage(JSON.stringify({method: 'attest'}));\n"
                + "omidJsAttestationListener.postMessage(JSON.stringify({method: 'attest', data: {token: 't1'}}));");
        await(() -> JsAttestationState.getInstance().getAttestationData() != null);
        assertEquals("t1", JsAttestationState.getInstance().getAttestationData().getString("token"));
    }
}
