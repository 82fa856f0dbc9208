/*
 * Static relay with no instances: when an interstitial flow ends, onInterstitialDone only hands
 * over to InterstitialHelperBase.resumeAudioIfPaused.
 */
package com.mivorio.dev27966.app211336;

/**
 * Told by InterstitialHelperBase whenever an interstitial flow ends: shown, closed, failed or
 * skipped. The audio a helper paused for the ad (pauseAudioIfPlaying, from its onAdOpened) then
 * plays on; resumeAudioIfPaused does nothing when nothing was paused, so a second signal is harmless.
 */
final class InterstitialManager {

    private InterstitialManager() {
    }

    static void onInterstitialDone() {
        InterstitialHelperBase.resumeAudioIfPaused();
    }
}
