/*
 * Shows the settings screen: it inflates a layout, puts PodcastPreferencesFragment in its content
 * area, installs the toolbar as an action bar with an up button that closes the activity, and
 * offers a static reader for the default play mode.
 */
package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This activity manages all the settings
 */
public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Returns STREAM when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlayMode name. The key matches the list preference the fragment looks up.
	 */
	public static PlayMode getPlayMode (Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
		if (prefs != null) {
			String stringPlayMode = prefs.getString ("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(stringPlayMode);
		}
		return playMode;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.podcast_preferences_layout);
		// replace swaps out any fragment already in the container instead of stacking a second one
		// on top.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		// Set it as the action bar
		toolbar = (Toolbar) findViewById (R.id.toolbar);
		if (toolbar !=null) {
			setSupportActionBar (toolbar);
		}
		// Set Home button on action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
			ab.setDisplayUseLogoEnabled (false);
			ab.setDisplayShowTitleEnabled (true);
			ab.setDisplayHomeAsUpEnabled (true);
			ab.setHomeButtonEnabled (true);
			ab.setTitle (R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			// "up" ^ on action bar
			case android.R.id.home:
				// Closing the activity returns to the screen that started it; the item is still
				// passed on to super.
				finish();
				break;
		}
		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityHelper.onActivityStop (this);
	}

}
