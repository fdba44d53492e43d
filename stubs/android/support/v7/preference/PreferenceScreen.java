// Stand-in for the support library's PreferenceScreen: holds only the members this project calls,
// handing them to the framework android.preference.PreferenceScreen it wraps.
package android.support.v7.preference;

import android.widget.ListView;

public class PreferenceScreen {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    // null when no preference has the key. The wrapper writes through to the
    // framework preference, so every lookup of a key reaches the same one.
    public Preference findPreference(CharSequence key) {
        android.preference.Preference preference = screen.findPreference(key);
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }

    // Detach when replaced: nothing to release, the next bind gives the list the new screen.
    public void onDetached() {
    }

    void bind(ListView list) {
        screen.bind(list);
    }
}
