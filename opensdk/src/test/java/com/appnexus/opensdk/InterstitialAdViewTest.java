/*
 * Checks that onVideoCompleted passes the ad itself and each completion state to the listener, in
 * the order reported, and that a call before any listener is set does not throw.
 */
package com.appnexus.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InterstitialAdViewTest {

    @Test
    public void listenerIsToldTheAdAndHowItsVideoEnded() {
        InterstitialAdView ad = new InterstitialAdView();
        ad.onVideoCompleted(VideoCompletionState.ERROR); // no listener yet: harmless

        List<VideoCompletionState> states = new ArrayList<>();
        ad.setVideoEventListener((endedAd, state) -> {
            assertSame(ad, endedAd);
            states.add(state);
        });
        for (VideoCompletionState state : VideoCompletionState.values()) {
            ad.onVideoCompleted(state);
        }

        // Equal lists show every state arrived once, in enum order.
        assertEquals(List.of(VideoCompletionState.values()), states);
    }
}
