// Stand-in for the support library's ListPreference: holds only the member this project calls,
// reading the framework android.preference.ListPreference it wraps.
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    // the label of the chosen value
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
