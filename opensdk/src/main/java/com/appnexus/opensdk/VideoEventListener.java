/*
 * Callback that receives an interstitial ad and how its video ended: completed, skipped or error.
 */
package com.appnexus.opensdk;

public interface VideoEventListener {
    void onAdCompleted(InterstitialAdView ad, VideoCompletionState state);
}
