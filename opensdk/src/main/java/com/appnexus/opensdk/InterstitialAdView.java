package com.appnexus.opensdk;

/**
 * An interstitial ad. Its video player reports how the video ended, and the registered
 * {@link VideoEventListener} is told.
 */
public class InterstitialAdView {

    private VideoEventListener videoEventListener;

    public void setVideoEventListener(VideoEventListener listener) {
        this.videoEventListener = listener;
    }

    /**
     * Called by the ad's video player when its video ends. Does nothing when no listener is set.
     */
    public void onVideoCompleted(VideoCompletionState state) {
        if (videoEventListener != null) {
            videoEventListener.onAdCompleted(this, state);
        }
    }
}
