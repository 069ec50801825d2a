/*
 * Walks an app's path: connect a JavaScript sandbox, register it and the context with SdkContext,
 * get an executor from the factory, run a script that logs and sets a 100 ms timer, wait for the
 * timer's message, then release.
 */
package com.iab.omid.library.microsoft.jsexecutor;

import android.content.Context;

import androidx.javascriptengine.JavaScriptSandbox;

import com.iab.omid.library.microsoft.internal.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Run by the README's example command: an app's use of the sandbox path, Robolectric hosting. */
@RunWith(RobolectricTestRunner.class)
public class JsExecutorExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // prints what reaches the SDK's log
        Context context = RuntimeEnvironment.getApplication();
        // get() blocks until the sandbox is connected, so the provider never hands out one still
        // pending.
        JavaScriptSandbox sandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).get();
        SdkContext.getInstance().setContext(context);
        SdkContext.getInstance().setSandboxProvider(() -> sandbox);

        JsExecutor executor = JsExecutorFactory.getInstance().createExecutor();
        executor.evaluate("console.log('hello from ' + typeof omidNative);\n"
                + "omidNative.setTimeout(function() { console.info('timer fired'); }, 100);");
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and gives up after five seconds without failing, then releases either
        // way.
        while (ShadowLog.getLogsForTag("OMIDLIB").stream().noneMatch(item -> item.msg.equals("timer fired"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        executor.release();
    }
}
