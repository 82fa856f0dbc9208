package com.mivorio.dev27966.app211336;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            // Fails fast when called before super.onCreate has set things up.
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, this.b());
            android.support.v7.preference.d preferenceManager = this.a_4;
            // Only a different screen replaces the current one. The same screen counts as no
            // change and skips the flag and message below.
            if (preferenceScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
            } else {
                preferenceScreen = null;
            }
            if (preferenceScreen != null) {
                this.b = true;
                // Message 1 is posted only if none is pending, so repeated calls don't queue
                // duplicates.
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
            // The screen must hold a ListPreference under this key, because the cast fails
            // otherwise and onResume dereferences it.
            playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        // Paired with registration in onResume, so changes are handled only while resumed.
        if (sp != null) sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        if (sp != null) sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are refreshed; other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

}
