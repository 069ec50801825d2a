package com.iab.omid.library.microsoft.jsexecutor.jsengine;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads resources and sends requests on behalf of
 * {@link JsEngineExecutor}.
 */
public class ResourceLoader {
    /**
     * Cached pool: each concurrent request can get its own thread, with no upper bound.
     */
    private final ExecutorService executor;
    private final HttpConnectionFactory connectionFactory;
    private final AtomicBoolean released;

    public ResourceLoader(HttpConnectionFactory connectionFactory) {
        executor = Executors.newCachedThreadPool();
        released = new AtomicBoolean(false);
        this.connectionFactory = connectionFactory;
    }

    private void runAsync(Runnable task, Consumer<Exception> onRejected) {
        // After shutdown, tasks are dropped without calling either callback.
        if (released.get()) return;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // A rejected submission reports the exception through onFailure.
            onRejected.accept(e);
        }
    }

    /**
     * Sends a GET request to {@code resourceUrl} and invokes
     * {@code onSuccess} with null on success, or {@code onFailure} with the
     * cause on failure.
     */
    void downloadResource(String resourceUrl, Consumer<Void> onSuccess, Consumer<Exception> onFailure) {
        runAsync(() -> {
            try {
                sendGetRequest(resourceUrl);
                onSuccess.accept(null);
            } catch (IOException e) {
                onFailure.accept(e);
            }
        }, onFailure);
    }

    void fetchContent(String resourceUrl, Consumer<String> onSuccess, Consumer<Exception> onFailure) {
        runAsync(() -> {
            try {
                onSuccess.accept(readUrlBody(resourceUrl));
            } catch (IOException e) {
                onFailure.accept(e);
            }
        }, onFailure);
    }

    void shutdown() {
        if (!released.compareAndSet(false, true)) return;
        // The flush is queued before shutdown so it still runs. shutdown lets running and queued
        // tasks finish.
        executor.execute(connectionFactory::flushCache);
        executor.shutdown();
    }

    /**
     * Issues a GET to {@code resourceUrl} and reads the response to EOF, then closes the
     * stream and disconnects the connection.
     *
     * @param resourceUrl URL to fetch.
     * @return the response body decoded as UTF-8.
     */
    private String readUrlBody(String resourceUrl) throws IOException {
        HttpURLConnection connection = connectionFactory.openConnection(new URL(resourceUrl));
        try {
            connection.setRequestMethod("GET");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Issues a GET to the supplied URL without caching and without reading the body.
     *
     * @param resourceUrl URL to ping.
     */
    private void sendGetRequest(String resourceUrl) throws IOException {
        HttpURLConnection connection = connectionFactory.openConnection(new URL(resourceUrl));
        try {
            connection.setRequestMethod("GET");
            // Caching is disabled so each ping reaches the server instead of being answered from
            // the response cache.
            connection.setUseCaches(false);
            // getResponseCode sends the request. Any status, including 4xx or 5xx, counts as
            // success because only an IOException signals failure.
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
