/*
 * Subclasses supply the layout through setContentView() and opt into features through the boolean
 * and string hooks, whose defaults leave the toolbar and the Up button off. onCreate runs the
 * steps in a fixed order: the layout first, so the toolbar view exists to be found, then the
 * action bar, then analytics. onPostCreate passes the primary colour to onToolbarSwatchReady, and
 * onStop reports each stop to AdManager.
 */
package com.mivorio.dev27966.app211336;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view through the setContentView() hook, sets up
 * the toolbar, Up navigation, the options item that opens the preferences, and analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the activity's theme is of the given kind, judged by the theme's name.
     */
    public static class ThemeHelper {
        public boolean isTheme(Activity activity, String kind) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                // The entry name is lower-cased before the test, so kind must be lower case: an
                // entry "AppTheme_Dark" matches "dark" but never "Dark". A theme id of 0 counts as
                // no match.
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(kind);
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the package manager cannot find counts as no match.
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, since findViewById finds nothing until the layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar, if it has one.
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // Up appears only when a subclass both allows it and names a parent; with the defaults it
        // stays hidden.
        if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The agent starts its session once; a listener registered again is ignored.
        com.flurry.android.a.a(new AppLaunchListener());
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    /**
     * The subclass has inflated its controls by now, so they can take the toolbar's colours; the
     * label colour 0xffffffff asks for the toolbar theme's own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), 0xffffffff);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }

    protected abstract void setContentView();

    /** The AudioCache broadcasts a screen redraws its list on. */
    protected static IntentFilter audioCacheFilter() {
        IntentFilter filter = new IntentFilter();
        // Each action is the AudioCache broadcast prefix plus a state, for example
        // "com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADED".
        for (String broadcast : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "ERROR", "CANCELLED", "LOADED"}) {
            filter.addAction("com.mivorio.dev27966.app211336.AudioCache.broadcast." + broadcast);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Home is handled only when a parent class is named; otherwise it falls through to super.
        if (item.getItemId() == android.R.id.home && getParentClassNamesArray().length > 0) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP removes the screens above an existing parent instance in the task, and
            // finish closes this screen in every case.
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Empty by default; subclasses that tint their controls override it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
