/*
 * Base for interstitial ad helpers. Subclasses load the ad and report its close or failure.
 * getState() decides whether the caller's action runs before the ad, after loadAd, on close, or
 * also on failure. Every path calls InterstitialManager.onInterstitialDone. Static helpers pause
 * background audio through AudioService and resume it later. The pause and resume share static
 * fields with a broadcast receiver that records the item that was paused.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * True only if the last PAUSE_IF_PLAYING request found a service to start. resumeAudioIfPaused
     * acts only when this is set.
     */
    private static boolean serviceRunning;
    private static Context appContext;
    /**
     * Set when a pause is requested and cleared by the first Paused broadcast, so later Paused
     * broadcasts do not overwrite currentItem.
     */
    static boolean awaitingPausedState;
    static AudioItem currentItem;
    private Runnable pendingAction;
    /**
     * At most one receiver is held. Registering again is skipped while one exists.
     */
    private static AudioServiceReceiver stateReceiver;
    boolean enabled = true;

    /**
     * Example: with RUN_AFTER_SHOW the action runs once loadAd returns true; if loadAd returns
     * false, it runs whatever the state. Because runPendingAction clears the action, it runs at
     * most once per call.
     */
    public final boolean show (Activity context, Runnable action) {
        pendingAction = action;
        if (getState() == AdState.RUN_BEFORE_SHOW)
        {
            runPendingAction();
            InterstitialManager.onInterstitialDone();
        }
        boolean shown = loadAd(context);
        if (!shown || getState() == AdState.RUN_AFTER_SHOW)
        {
            runPendingAction();
            InterstitialManager.onInterstitialDone();
        }
        return shown;
    }

    protected abstract void onAdLoaded ();

    protected void onAdOpened (Activity activity)
    {
    }

    protected abstract boolean isAvailable (Context context);

    protected abstract boolean shouldShow (Activity context);

    protected abstract boolean loadAd (Activity context);

    /**
     * On close, the action runs only for the two on-close states. The manager is told the
     * interstitial is done in every case.
     */
    protected final void onAdClosed () {
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAIL)
            runPendingAction();
        InterstitialManager.onInterstitialDone();
    }

    /**
     * A failure runs the action only for RUN_ON_CLOSE_OR_FAIL. For RUN_ON_CLOSE it is left unrun.
     */
    protected final void onAdFailed () {
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAIL)
            runPendingAction();
        InterstitialManager.onInterstitialDone();
    }

    protected static void pauseAudioIfPlaying(Context context)
    {
        // The receiver is registered before the service is started, so the Paused broadcast can be
        // caught.
        appContext = context;
        registerStateReceiver(appContext);
        awaitingPausedState = true;
        serviceRunning = appContext.startService(new Intent ("com.mivorio.dev27966.app211336.audio.action.PAUSE_IF_PLAYING", null, appContext, AudioService.class)) != null;
        // startService returns null when no service was started, so the pause setup is rolled
        // back.
        if (!serviceRunning)
        {
            appContext = null;
            awaitingPausedState = false;
            unregisterStateReceiver(context);
        }
    }

    protected static void resumeAudioIfPaused()
    {
        // Acts only after a successful pause request. appContext is cleared afterwards in every
        // case, so a second call does nothing.
        if (appContext != null && serviceRunning)
        {
            unregisterStateReceiver(appContext);
            // If a Paused broadcast supplied an item, that item is sent back for PLAY_IF_PAUSED.
            // Otherwise only the waiting flag is cleared.
            if (currentItem != null)
            {
                final Intent intent = new Intent ("com.mivorio.dev27966.app211336.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app211336.extra.AUDIO_ITEM", currentItem);
                appContext.startService(intent);
                currentItem = null;
            }
            else
            {
                awaitingPausedState = false;
            }
        }
        appContext = null;
    }


    private void runPendingAction () {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing the action keeps a later close or failure callback from running it again.
            pendingAction = null;
        }
    }

    protected abstract int getState();

    static void registerStateReceiver(Context context)
    {
        if (stateReceiver == null)
        {
            IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateChangedFilter);
        }
    }

    static void unregisterStateReceiver(Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Either way the field is cleared.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException iae)
            {
                iae.printStackTrace();
                // It apparently wasn't registered.
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev27966.app211336.extra.STATE"));
                switch (state) {
                    case Paused: {
                        if (awaitingPausedState)
                        {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev27966.app211336.extra.CURRENT_ITEM");
                            awaitingPausedState = false;
                        }
                        break;
                    }
                }
            }
        }
    }
}
