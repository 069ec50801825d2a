/*
 * Opens HTTP connections for resource loading and picks one of two network stacks on every call.
 * Where the platform's HttpEngine is available, connections come from a single lazily built engine
 * held statically, so all factories in the process share it, with a 10 MB disk cache. Otherwise
 * the platform HttpResponseCache is installed on first use, and connections come from
 * URL.openConnection. flushCache only affects the cache used by that second path.
 */
package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.ext.SdkExtensions;

import com.iab.omid.library.microsoft.utils.OmidLogger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Factory for {@link HttpURLConnection} instances. Handles lazy initialization of the HTTP engine
 * and the response cache.
 */
public class HttpConnectionFactory {
    private final Context context;
    /**
     * Set only on the fallback path by installCache, so it stays null while every connection goes
     * through HttpEngine, and flushCache then does nothing.
     */
    private HttpResponseCache responseCache;

    public HttpConnectionFactory(Context context) {
        this.context = context;
    }

    /** The {@code SdkExtensions} extension for API level 31, whose version 7 provides {@link HttpEngine}. */
    private static final int S_SDK_EXTENSION = Build.VERSION_CODES.S;
    private static final int S_EXTENSION_VERSION_REQUIRED = 7;

    public HttpURLConnection openConnection(URL url) throws IOException {
        // SdkExtensions itself only exists from API level R, so the SDK_INT test must come first;
        // the && stops the extension lookup from running on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(S_SDK_EXTENSION)
                >= S_EXTENSION_VERSION_REQUIRED) {
            return HttpEngineConnections.openConnection(context, url);
        }
        // Runs on every fallback call, but after the first successful install getInstalled returns
        // non-null and the method exits at once.
        installCache();
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Holds the lazily built {@link HttpEngine}, kept in its own class so that its platform
     * symbols are only loaded on the path that uses it.
     */
    private abstract static class HttpEngineConnections {
        /**
         * Volatile so that a thread taking the unsynchronized fast path in getEngine sees a fully
         * built engine.
         */
        private static volatile HttpEngine engine;

        static HttpURLConnection openConnection(Context context, URL url) throws IOException {
            return (HttpURLConnection) getEngine(context).openConnection(url);
        }

        /**
         * Double-checked locking: the lock is taken only while the engine is still null, and the
         * second read inside it makes sure that only one engine is ever built, even when threads
         * race here.
         */
        private static HttpEngine getEngine(Context context) {
            HttpEngine result = engine;
            if (result == null) {
                synchronized (HttpEngineConnections.class) {
                    result = engine;
                    if (result == null) {
                        // The application context is used because the engine lives in a static
                        // field for the life of the process.
                        Context appContext = context.getApplicationContext();
                        result = configureBuilder(new HttpEngine.Builder(appContext), appContext).build();
                        engine = result;
                    }
                }
            }
            return result;
        }

        private static HttpEngine.Builder configureBuilder(
                HttpEngine.Builder builder, Context context) {
            // Same directory name the fallback path gives HttpResponseCache under the same cache
            // dir.
            File cacheDirectory = new File(context.getApplicationContext().getCacheDir(), "omid_http_cache");
            boolean isExists = cacheDirectory.exists();
            if (!isExists) {
                try {
                    isExists = cacheDirectory.mkdirs();
                } catch (SecurityException e) {
                    OmidLogger.warn("HttpConnectionFactory: could not create cache dir: " + e.getMessage());
                }
            }
            // If mkdirs returned false, the SecurityException hit, or a regular file already has
            // that name, no storage path is set, and the engine is built without a disk cache.
            if (isExists && cacheDirectory.isDirectory()) {
                return builder
                        .setStoragePath(cacheDirectory.getAbsolutePath())
                        .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK, 10 * 1024 * 1024L); // 10MB
            }
            return builder;
        }
    }

    /**
     * Only the cache picked up or installed by installCache is flushed; on the HttpEngine path
     * this is a no-op.
     */
    public void flushCache() {
        if (responseCache != null) {
            responseCache.flush();
        }
    }

    private void installCache() {
        // Installs the platform HTTP response cache unless one is already installed.
        responseCache = HttpResponseCache.getInstalled();
        // A cache installed earlier, by this class or by other code in the app, is reused as is.
        if (responseCache != null) return;

        try {
            File cacheDirectory = new File(context.getCacheDir(), "omid_http_cache");
            responseCache = HttpResponseCache.install(cacheDirectory, 10 * 1024 * 1024L); // 10MB
        } catch (IOException e) {
            // On failure responseCache stays null, so connections still open, just without a
            // cache, and the next fallback call tries the install again.
            OmidLogger.warn("HttpConnectionFactory: HTTP response cache installation failed:" + e);
        }
    }
}
