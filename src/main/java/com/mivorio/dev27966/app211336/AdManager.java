/*
 * Fills one screen's ad container with the banner of the first provider in a fixed static list
 * that is available, can show in that screen and reports success, and logs one banner view for it.
 * showAds records the screen and container as weak references before anything else, so refresh can
 * repeat the same pass later and onActivityStopped can empty the container. The state is static
 * and shared by every screen, so each showAds call replaces the screen and container recorded
 * before it.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts a banner into a screen's ad container. The providers are asked in turn and the first that
 * is available and can show in the screen fills the container; when none can, it stays empty.
 */
public final class AdManager {
    /**
     * Passed unchanged to every provider's showAd as the banner height.
     */
    static final int BANNER_HEIGHT_DP = 50;

    /** Asked in this order. */
    static final List<AdProvider> providers = new ArrayList<AdProvider>(Arrays.asList(
            new NoOpAdProviderA(), new NoOpAdProviderB(), new NoOpAdProviderC(), new NoOpAdProviderD()));

    /** The screen showing ads and its container, kept weakly so a finished screen is not held. */
    private static WeakReference<Activity> activityRef;
    private static WeakReference<LinearLayout> containerRef;

    private AdManager() {
    }

    /**
     * Remembers the screen and its container (which may be null) and fills the container with the
     * first banner a provider shows.
     */
    public static void showAds(Activity activity, LinearLayout container) {
        activityRef = new WeakReference<Activity>(activity);
        containerRef = new WeakReference<LinearLayout>(container);
        // A null container is still recorded above, so a later refresh passes null again and
        // returns at this same check.
        if (container == null) return;
        // Views from an earlier pass are removed first, so a screen that shows ads again holds at
        // most the one banner added below.
        container.removeAllViews();
        for (AdProvider provider : providers) {
            // The three checks short-circuit, so showAd is called only on a provider that is
            // available and can show here; a false showAd moves on to the next provider.
            if (provider.isAvailable() && provider.canShowIn(activity, container)
                    && provider.showAd(activity, container, BANNER_HEIGHT_DP)) {
                AnalyticsTracker.logBannerView();
                return;
            }
        }
    }

    /** Asks the providers again for the screen last given to showAds, if it is still there. */
    public static void refresh() {
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity != null && !activity.isFinishing()) showAds(activity, containerRef.get());
    }

    /** A stopped screen gives up its banner; refresh brings one back when it restarts. */
    public static void onActivityStopped(Activity activity) {
        if (activityRef == null || activityRef.get() != activity) return;
        LinearLayout container = containerRef.get();
        if (container != null) container.removeAllViews();
    }
}
