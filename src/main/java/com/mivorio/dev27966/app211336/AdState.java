/*
 * Plain int constants 0 to 3 naming when a queued action runs; the private constructor leaves the
 * class as a holder for these values only.
 */
package com.mivorio.dev27966.app211336;

/**
 * When InterstitialHelperBase runs the action handed to show(): before the ad is loaded, right
 * after it is loaded, when the ad is closed, or when it is closed or fails. An ad that does not
 * load runs the action at once in every state.
 */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_CLOSE = 2;
    static final int RUN_ON_CLOSE_OR_FAIL = 3;

    private AdState() {
    }
}
