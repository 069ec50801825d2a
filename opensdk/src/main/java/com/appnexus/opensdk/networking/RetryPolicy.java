package com.appnexus.opensdk.networking;

import java.util.Random;

/**
 * Retry policy with exponential backoff, plus circuit breaker settings.
 */
public class RetryPolicy {

    public static final int MAX_RETRY_ATTEMPTS = 3;
    public static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    public static final long CIRCUIT_BREAKER_PAUSE_MS = 60000L; // 1 minute

    public static final Random random = new Random();

    /**
     * Calculates exponential backoff delay with jitter.
     *
     * @param attemptNumber The attempt number (0-based)
     * @return Delay in milliseconds
     */
    public static long calculateBackoffDelay(int attemptNumber) {
        // Negative attempts count as the first, since Java takes shift counts modulo 64.
        if (attemptNumber < 0) {
            attemptNumber = 0;
        }

        // Exponential backoff: 2^attempt * 1000ms (base delay)
        // With attempts: 1s, 2s, 4s
        double exponentialDelay = Math.min(
                (1L << attemptNumber) * 1000L,
                30000L // Max 30 seconds
        );

        // Add jitter (±20%)
        double jitterFactor = 0.2; // 20% jitter
        double jitterAmount = exponentialDelay * jitterFactor;

        // nextDouble is in [0,1), so jitter spans -20% to just under +20%; attempt 2 gives 3200 to
        // 4799 ms.
        return Math.max(0L, (long) ((random.nextDouble() * 2.0 - 1.0) * jitterAmount + exponentialDelay));
    }

    /**
     * Checks if a request should be retried based on the number of attempts.
     *
     * @param currentAttempt The current attempt number (0-based)
     * @return true if the request should be retried
     */
    public static boolean shouldRetry(int currentAttempt) {
        // Attempts 0, 1 and 2 retry; attempt 3 stops.
        return currentAttempt < MAX_RETRY_ATTEMPTS;
    }
}
