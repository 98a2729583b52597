/*
 * Builds the settings screen from root_preferences; the preference library saves each choice under
 * its key, which is how a changed value reaches the maps.
 */
package prisavel.net.mapsv3_java;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Sets the map theme ("reply") and the map label language ("home_time_zone") that both maps read.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
