/*
 * Prints what an app would see: one completion callback for a skipped video, then for attempts 0
 * to 3 the backoff delay and whether a retry is allowed.
 */
package com.appnexus.opensdk;

import com.appnexus.opensdk.networking.RetryPolicy;

import org.junit.Test;

/** Run by the README's example command: what an app sees of this part. */
public class OpenSdkExample {

    @Test
    public void run() {
        InterstitialAdView ad = new InterstitialAdView();
        ad.setVideoEventListener((endedAd, state) ->
                System.out.println("onAdCompleted: " + state + (endedAd == ad ? " (this ad)" : "")));
        ad.onVideoCompleted(VideoCompletionState.SKIPPED);

        // Attempt 3 is included so the printout shows where retries stop.
        for (int attempt = 0; attempt <= 3; attempt++) {
            System.out.println("attempt " + attempt + ": delay " + RetryPolicy.calculateBackoffDelay(attempt)
                    + " ms, retry " + RetryPolicy.shouldRetry(attempt));
        }
    }
}
