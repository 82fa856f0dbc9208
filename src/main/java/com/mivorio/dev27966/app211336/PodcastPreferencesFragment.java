/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry. It listens for shared-preference changes only while resumed.
 */
package com.mivorio.dev27966.app211336;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Kept so onResume can set its summary before any change arrives.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistering here pairs with the registration in onResume, so changes made while paused
        // send no callbacks.
        if (sp != null) sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed on each resume, which covers changes made while the listener
        // was off.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
