/*
 * Robolectric tests of AdManager.showAds, first with only the app's providers and then with an
 * added network that always shows. Both tests use the static AdManager.providers list and the
 * recorded events, so tearDown removes the added provider and clears the events to keep one test
 * from affecting the next.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** A network that is there, standing in the place of a real one after the app's four. */
    static class ShowingProvider extends AdProvider {
        int asked;

        /**
         * Counts every availability check, so the test can see how often AdManager asked.
         */
        @Override protected boolean isAvailable() { asked++; return true; }
        @Override protected boolean canShowIn(Activity activity, View container) { return true; }
        @Override public boolean showAd(Activity activity, ViewGroup target, int bannerHeightDp) {
            // Showing adds exactly one child, so the container's child count tells whether this
            // provider showed.
            target.addView(new View(activity));
            return true;
        }
        @Override protected int getAdType() { return 1; }
    }

    private final ShowingProvider network = new ShowingProvider();

    @After
    public void tearDown() {
        AdManager.providers.remove(network);
        a.b();
        a.loggedEvents.clear();
    }

    @Test
    public void theAppsProvidersLeaveTheContainerEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // A child placed beforehand checks that showAds empties the container even when no
        // provider shows anything.
        container.addView(new View(activity));
        AdManager.showAds(activity, container);
        assertEquals(0, container.getChildCount());
        // A null container must not throw.
        AdManager.showAds(activity, null);
    }

    @Test
    public void theFirstProviderThatCanShowFillsTheContainerUntilTheScreenStops() {
        AdManager.providers.add(network);
        a.a(new AppLaunchListener());
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        LinearLayout container = new LinearLayout(controller.get());
        AdManager.showAds(controller.get(), container);
        assertEquals(1, container.getChildCount());
        // One showAds call asks this provider exactly once.
        assertEquals(1, network.asked);
        // Events are recorded as the name followed by its properties, so the first space-separated
        // word of the latest one is the event name.
        assertEquals("banner_ad", a.loggedEvents.get(a.loggedEvents.size() - 1).split(" ")[0]);

        // Stopping the screen removes the ad, and after a restart refresh shows it again in the
        // same container.
        controller.pause().stop();
        assertEquals(0, container.getChildCount());
        controller.restart();
        AdManager.refresh();
        assertEquals(1, container.getChildCount());
    }
}
