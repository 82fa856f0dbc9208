/*
 * Contract for one banner source. AdManager calls isAvailable first, then canShowIn, and calls
 * showAd only when both return true; the first showAd that returns true ends the search, so a
 * provider must return false whenever it added no banner.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner ad network. AdManager asks each in turn and lets the first one that is available and
 * can show in the screen put its banner into the container.
 */
public abstract class AdProvider {

    /** Whether the network can serve ads at all in this build. */
    protected abstract boolean isAvailable();

    /** Whether a banner can be shown in the given container of the given screen. */
    protected abstract boolean canShowIn(Activity activity, View container);

    /** Puts a banner of the given height into the target; false when none was shown. */
    public abstract boolean showAd(Activity activity, ViewGroup target, int bannerHeightDp);

    protected abstract int getAdType();
}
