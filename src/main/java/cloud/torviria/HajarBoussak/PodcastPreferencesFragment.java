/*
 * Fills the settings screen from an XML resource and keeps each list preference's summary showing
 * its chosen entry. onCreatePreferences installs the inflated screen on the preference manager
 * directly. onResume and onPause pair up to register and unregister this fragment as a change
 * listener, so summaries update only while the fragment is showing.
 */
package cloud.torviria.HajarBoussak;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int d_3 = R.xml.d_3;
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must run after super.onCreate has created the preference manager; otherwise it fails at
		// once.
		if (this.mPreferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.mPreferenceManager.inflateFromResource (d_3, getPreferenceScreen());
		// Swap in the new screen and post a bind message if it changed
		PreferenceManager manager = this.mPreferenceManager;
		boolean changed;
		// The old screen is detached before it is replaced; when the same screen comes back,
		// nothing changes and no bind is posted.
		if (screen != manager.mPreferenceScreen) {
			if (manager.mPreferenceScreen != null) {
				manager.mPreferenceScreen.onDetached();
			}
			manager.mPreferenceScreen = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			mHavePrefs = true;
			// A bind message is posted only after initialisation and only if none is already
			// queued, so repeated calls bind once.
			if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
				mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
			}
		}
		// The key matches the one PodcastPreferences.getPlayMode reads.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set here because the listener reports only changes; the stored value must match one of
		// the list's entries, since getEntry returns null otherwise.
		playModePreference.setSummary (playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener (this);
		}
	}

	// If any changes are made, update them to the screen so the user can see them.
	@Override
	public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
		// findPreference returns null for keys not on this screen, and the instanceof test skips
		// them.
		Preference preference = findPreference (key);
		if (preference instanceof ListPreference) {
			preference.setSummary (((ListPreference)preference).getEntry());
		}
	}

}
