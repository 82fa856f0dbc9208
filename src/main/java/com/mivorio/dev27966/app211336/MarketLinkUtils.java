/*
 * Static helpers whose store flags default to Google Play. isAmazonStore and isOtherStore expose
 * the flags. toAmazonPath and getOtherStoreLink translate a Play sublink, and openLink opens a
 * store URI and falls back to a web address.
 */
package com.mivorio.dev27966.app211336;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the Market* classes. The build says which store it is for: Google Play (both
 * flags off), the Amazon Appstore, or another store whose app pages sit under otherStoreAppUrl.
 */
final class MarketLinkUtils {
    static boolean amazonStore = false;
    static boolean otherStore = false;
    /** The other store's address for an app page, followed by the package name. */
    static String otherStoreAppUrl = "";

    private MarketLinkUtils() {
    }

    static boolean isAmazonStore() {
        return amazonStore;
    }

    static boolean isOtherStore() {
        return otherStore;
    }

    /**
     * Turns a Play sublink into the Amazon path that follows "amzn://apps/": an app page
     * ("details?id=") becomes "android?p=", a search ("search?q=") "android?s=". Other sublinks,
     * such as developer pages, have no Amazon form and give "".
     */
    static String toAmazonPath(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        String query = uri.getQueryParameter("q");
        if ("details".equals(uri.getHost()) && id != null && id.length() > 0) return "android?p=" + id;
        // The query comes back decoded and is encoded again, so "search?q=jazz%20radio" gives
        // "android?s=jazz%20radio".
        if ("search".equals(uri.getHost()) && query != null && query.length() > 0) return "android?s=" + Uri.encode(query);
        return "";
    }

    /** The other store's page for the app a Play sublink names, or null if it names none. */
    static String getOtherStoreLink(Context context, String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        if (!"details".equals(uri.getHost()) || id == null || id.length() == 0) return null;
        // Plain concatenation: the id "com.example.app" is appended to the base as it stands; a
        // search sublink gives null.
        return otherStoreAppUrl + id;
    }

    /** Opens the store's own link, or the web page when no app handles it. */
    static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(primaryUri));
        } catch (ActivityNotFoundException e) {
            // If no app can open the fallback either, ActivityNotFoundException reaches the
            // caller.
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String uri) {
        // The caller may be the application context, which needs a new task to start an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
