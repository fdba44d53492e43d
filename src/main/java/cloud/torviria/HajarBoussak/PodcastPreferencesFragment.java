package cloud.torviria.HajarBoussak;

import android.content.SharedPreferences;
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
	public final void a() {
		// The preference manager exists only after super.onCreate; without it the screen cannot be
		// inflated.
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a.a (d_3, b());
		// Swap in the new screen and post a bind message if it changed
		PreferenceManager manager = this.a;
		boolean changed;
		// A bind message is posted only when the screen actually changed, and at most one is
		// queued at a time.
		if (screen != manager.c) {
			if (manager.c != null) {
				manager.c.l();
			}
			manager.c = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The cast fails if the DEFAULT_PLAY_MODE entry is not a ListPreference.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered only between resume and pause, so no changes reach a hidden
		// screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the summary to the current entry on each resume, since changes made while paused
		// were not heard.
		playModePreference.a ((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener (this);
		}
	}

	// If any changes are made, update them to the screen so the user can see them.
	@Override
	public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
		// Only list preferences get their summary refreshed; other kinds and unknown keys are
		// ignored.
		Preference preference = a (key);
		if (preference instanceof ListPreference) {
			preference.a (((ListPreference)preference).f());
		}
	}

}
