/*
 * Sends Flurry analytics events through the one-letter class a, and does so only when a.a()
 * returns true; isEnabled returns that same check. Each event carries the app's package name under
 * "package_name".
 */
package com.mivorio.dev27966.app211336;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Thin wrapper around the Flurry analytics calls used by the app.
 */
public final class AnalyticsTracker {

    public static void logPageView(final String activityType) {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev27966.app211336");

            // A null or empty activity type is left out, so the event then carries only
            // "package_name".
            if ((activityType != null) && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }

            a.a("page_view", params);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void logBannerView() {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev27966.app211336");
            a.a("banner_ad", params);
        }
    }
}
