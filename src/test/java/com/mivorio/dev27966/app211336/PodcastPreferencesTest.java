/*
 * Opens the preference screen in Robolectric and checks it against the PlayerType enum and the
 * static getter. The play-mode list must offer every PlayerType by name, its summary must follow
 * the chosen entry, and a value set on the list must be what getDefaultPlayMode then answers. A
 * second test checks the toolbar's title and that its up arrow finishes the activity.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenListsThePlayModesAndStoresTheChoice() {
        // Nothing has been chosen yet in this test, so the getter must fall back to STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        List<String> names = new ArrayList<String>();
        for (PlayerType type : PlayerType.values()) names.add(type.name());
        List<String> values = new ArrayList<String>();
        for (CharSequence value : playMode.getEntryValues()) values.add(value.toString());
        // The entry values must be the enum names in declaration order, so a stored value can be
        // turned back into a PlayerType by name.
        assertEquals(names, values);
        // The summary shows the label of the entry for the current value, not the stored name.
        assertEquals("Stream", playMode.getSummary().toString());

        // What the list dialog does when an entry is picked.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void toolbarHasTheTitleAndAnUpArrowThatFinishes() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is found by holding the very same drawable object as the
            // navigation icon. If no child matches, up stays null and the click below throws a
            // NullPointerException.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) up = child;
        }
        up.performClick();
        // The click must lead to finish(), which is seen as isFinishing().
        assertTrue(activity.isFinishing());
    }
}
