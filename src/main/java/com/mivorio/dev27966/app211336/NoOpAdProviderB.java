/*
 * Overrides every AdProvider hook with a constant. isAvailable, canShowIn and showAd all return
 * false, getAdType returns 0, and no argument is read.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdProviderB extends AdProvider {

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean canShowIn(Activity activity, View view) {
        return false;
    }

    @Override
    public boolean showAd(Activity activity, ViewGroup target, int bannerHeightDp) {
        return false;
    }

    @Override
    protected int getAdType() {
        return 0;
    }
}
