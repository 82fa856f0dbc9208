/*
 * Checks which view intent each Market variant starts. With activity checking on, only intents a
 * registered activity can handle are started, so handle registers fake activities for the schemes
 * under test. opened pops the next started activity and returns its URI. tearDown resets the
 * static store flags the tests set, so later tests see the defaults.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With checking on, an intent that no activity handles is not recorded as started.
        shadowOf(app).checkActivities(true);
        // Only http has a handler at first, so the first expectation is the web page link.
        handle("http", new ComponentName("browser", "browser.Main"));
    }

    @After
    public void tearDown() {
        MarketLinkUtils.amazonStore = false;
        MarketLinkUtils.otherStore = false;
    }

    private void handle(String scheme, ComponentName activity) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity must be present before an intent filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private Uri opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void playBuildOpensTheMarketAppOrElseThePlayWebPage() {
        new Market211145().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev27966.app211336", opened().toString());

        handle("market", new ComponentName("store", "store.Main"));
        new Market234207().runIntent(app);
        // Once a market handler exists, this variant opens the market URI with a referrer.
        assertEquals("market://details?id=com.mivorio.dev27966.app211336&referrer=app", opened().toString());
    }

    @Test
    public void otherStoreBuildsOpenTheirOwnFormOrToastWhenAmazonHasNone() {
        MarketLinkUtils.otherStore = true;
        MarketLinkUtils.otherStoreAppUrl = "http://localhost/apps/";
        new Market234207().runIntent(app);
        // The other-store form is the configured prefix followed by the package name.
        assertEquals("http://localhost/apps/com.mivorio.dev27966.app211336", opened().toString());

        MarketLinkUtils.amazonStore = true;
        // amazonStore overrides the other-store form.
        new Market99998().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev27966.app211336", opened().toString());

        // A developer page has no Amazon form.
        final Resources developerLink = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return "developer?id=Mivorio";
            }
        };
        // Only getApplicationContext is redirected, so the developer path is seen only by code
        // that reads resources through the application context.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return developerLink;
                    }
                };
            }
        };
        new Market211145().runIntent(context);
        // amazonStore is still set from above. No activity starts, and the variant shows the
        // unable-to-open toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
