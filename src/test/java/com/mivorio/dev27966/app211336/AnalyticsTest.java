/*
 * Checks that AnalyticsTracker records events only between the session start and endSession, that
 * each event carries the package_name session property, and that the recorded list matches
 * exactly, in order.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.a;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class AnalyticsTest {

    @After
    public void tearDown() {
        // Session properties are cleared as well as events, so each test starts with none of
        // either.
        a.b();
        a.loggedEvents.clear();
        a.sessionProperties.clear();
    }

    @Test
    public void sessionStartLogsTheLaunchAndTheTrackerLogsOnlyDuringTheSession() {
        // Before any session these calls record nothing.
        AnalyticsTracker.logPageView("Audio");
        AnalyticsTracker.logBannerView();
        assertTrue(a.loggedEvents.isEmpty());

        a.a(new AppLaunchListener());
        assertTrue(AnalyticsTracker.isEnabled());
        assertEquals("com.mivorio.dev27966.app211336", a.sessionProperties.get("package_name"));

        AnalyticsTracker.logPageView("Audio");
        // An empty activity type is logged as page_view with no activity_type property.
        AnalyticsTracker.logPageView("");
        AnalyticsTracker.logBannerView();
        AnalyticsTracker.endSession();
        // This call is ignored after the session ends, and a second endSession leaves the tracker
        // disabled.
        AnalyticsTracker.logPageView("Audio");
        AnalyticsTracker.endSession();
        assertFalse(AnalyticsTracker.isEnabled());
        assertEquals(Arrays.asList(
                "app_launch {package_name=com.mivorio.dev27966.app211336}",
                "page_view {package_name=com.mivorio.dev27966.app211336, activity_type=Audio}",
                "page_view {package_name=com.mivorio.dev27966.app211336}",
                "banner_ad {package_name=com.mivorio.dev27966.app211336}"), a.loggedEvents);
    }
}
