// Stand-in for the support library's PreferenceFragmentCompat: holds only the members this project
// calls. It is an android.app.Fragment showing a ListView into which the framework
// PreferenceScreen binds its rows; a click on a row runs the framework preference (a ListPreference
// opens its dialog and stores the chosen value).
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected static final int MSG_BIND_PREFERENCES = 1;

    // made in onCreate, before onCreatePreferences is called
    protected PreferenceManager mPreferenceManager;
    // there is a screen to bind
    protected boolean mHavePrefs;
    // the list view is ready
    protected boolean mInitDone;
    // binds the screen to the list on MSG_BIND_PREFERENCES
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    // The subclass inflates its screen into mPreferenceManager.mPreferenceScreen; rootKey is
    // always null here.
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view;
        mInitDone = true;
        if (mHavePrefs) {
            bindPreferences();
        }
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        mInitDone = false;
        list = null;
        super.onDestroyView();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    // null when there is no screen or no preference has the key
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        if (list != null && getPreferenceScreen() != null) {
            getPreferenceScreen().bind(list);
        }
    }
}
