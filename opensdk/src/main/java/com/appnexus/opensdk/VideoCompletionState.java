/*
 * Names the three outcomes a video ad can end with, as reported to the completion callback.
 */
package com.appnexus.opensdk;

public enum VideoCompletionState {
    COMPLETED,
    SKIPPED,
    ERROR
}
