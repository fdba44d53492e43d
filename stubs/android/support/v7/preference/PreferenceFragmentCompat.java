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

    private static final int MSG_BIND_PREFERENCES = 1;

    // made in onCreate, before a() is called
    protected PreferenceManager a;
    // there is a screen to bind
    protected boolean b;
    // the list view is ready
    protected boolean c;
    // binds the screen to the list on message 1
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    // onCreatePreferences: the subclass inflates its screen into a.c
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        a();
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
        c = true;
        if (b) {
            bindPreferences();
        }
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        c = false;
        list = null;
        super.onDestroyView();
    }

    // getPreferenceScreen
    public PreferenceScreen b() {
        return a.c;
    }

    // findPreference: null when there is no screen or no preference has the key
    public Preference a(CharSequence key) {
        return a.c == null ? null : a.c.c(key);
    }

    private void bindPreferences() {
        if (list != null && a.c != null) {
            a.c.bind(list);
        }
    }
}
