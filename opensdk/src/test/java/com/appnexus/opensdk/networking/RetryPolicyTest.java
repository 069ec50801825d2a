/*
 * Pins the backoff schedule: 1 s doubling per attempt, each delay within 20% jitter, attempt 5
 * capped at 30 s where doubling would give 32 s, and retries allowed at attempts 0 and 2 but not
 * 3.
 */
package com.appnexus.opensdk.networking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryPolicyTest {

    private static void assertDelayWithin20Percent(int attempt, long baseMs) {
        // Jitter is random, so 200 samples per attempt make an out-of-range delay likely to show.
        for (int i = 0; i < 200; i++) {
            long delay = RetryPolicy.calculateBackoffDelay(attempt);
            assertTrue("attempt " + attempt + " gave " + delay,
                    delay >= baseMs * 0.8 && delay <= baseMs * 1.2);
        }
    }

    @Test
    public void backoffDoublesFromOneSecondWithJitter() {
        assertDelayWithin20Percent(0, 1000);
        assertDelayWithin20Percent(1, 2000);
        assertDelayWithin20Percent(2, 4000);
    }

    @Test
    public void backoffIsCappedAtThirtySecondsAndNegativeAttemptsCountAsTheFirst() {
        assertDelayWithin20Percent(5, 30000);
        // Attempt -1 is expected to give the same delay as attempt 0.
        assertDelayWithin20Percent(-1, 1000);
    }

    @Test
    public void retriesStopAtTheThirdAttempt() {
        assertTrue(RetryPolicy.shouldRetry(0));
        assertTrue(RetryPolicy.shouldRetry(2));
        assertFalse(RetryPolicy.shouldRetry(3));
    }
}
