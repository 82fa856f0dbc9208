/*
 * A settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button. It
 * also offers a static reader for the saved default play mode.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE as a PlayerType name and falls back to STREAM when the key is
     * absent. A stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            result = PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace keeps a single fragment in the container, even when onCreate runs again after
        // recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // With no toolbar in the layout, the theme's own action bar, if there is one, is the one
        // set up below.
        if (null != toolbar) setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notifies AdManager each time the screen stops.
        AdManager.onActivityStopped(this);
    }

}
