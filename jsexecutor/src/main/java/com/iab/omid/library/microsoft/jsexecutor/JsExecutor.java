/*
 * Contract for running JavaScript: evaluate scripts, inject fetched resources, then release.
 */
package com.iab.omid.library.microsoft.jsexecutor;

public interface JsExecutor {
    void evaluate(String jsScript);

    void injectResource(String resourceUrl, String injectionId);

    void release();
}
