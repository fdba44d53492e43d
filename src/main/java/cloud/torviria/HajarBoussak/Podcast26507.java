/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The episode list comes from one of two places.
 * For an expandable playlist, PlaylistManager loads, expands and saves a JSON playlist and answers
 * with local broadcasts that PlaylistManagerReceiver handles; otherwise onCreate builds the list
 * straight from four parallel resource arrays. onStart binds both services and registers four
 * local receivers, and onStop saves state, cancels the running CacheSyncTask, unbinds and
 * unregisters in a set order. CacheSyncTask runs on a worker thread after the services connect and
 * when a cache data file finishes loading, matching each episode's cache status to the files on
 * disk and to what the player is doing. Context menu and toolbar actions reach playback, download,
 * delete, share, ringtone setting with its permission steps, and a track info dialog filled by
 * asynchronous tasks.
 */
package cloud.torviria.HajarBoussak;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the adapter's listener for episode taps and context menus and as the click listener
 * for the transport buttons. Most fields are touched only on the main thread; CacheSyncTask also
 * reads playlist and both service fields from its worker thread.
 */
public class Podcast26507 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /*** CONSTANTS ***/

    private static final String STATUS_TEXT = "StatusText";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the dialog texts, the
     * pending track-info item, the last bad station and the refresh-menu flags survive a
     * configuration change through them.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_STATION_FILE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity's private preferences: saveListState writes all three, and
     * restoreListPosition reads LIST_INDEX back with 0 as its default.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * One day in milliseconds, passed as the maximum age to loadPlaylist on a first start and when
     * onRestart finds the playlist saved; onCreate passes 0 instead when track info is being
     * restored.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Ids for the managed dialogs: showDialog(DIALOG_GET_TRACK_INFO) brings up a spinner whose
     * onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 name the sound to set and serve both as permission request codes and as
     * pendingRequestCode values; 50 tags the return from the system write-settings screen in
     * onActivityResult and lies outside those three.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onContextItemSelected switches on the group to pick the action,
     * while the item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_BACKGROUND_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /*** PROPERTIES ***/

    private static boolean downloadEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    // Text shown in the track title view
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheStarted is set as soon as onStart asks to start and bind the cache service, cacheBound
     * only once the connection arrives; onStop unbinds if either is set and clears both, so a bind
     * still in flight is undone too.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The newest sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved across recreation and reapplied by a
     * posted scroll once the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set by updateTrackInfo or by the local track info callback;
     * a null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item whose track info is being fetched
    AudioItem pendingItem;
    /**
     * The fetch running for pendingItem; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    // File of the live-stream item whose station info last came back bad
    volatile String lastBadStationFile;
    /**
     * True when the playlist comes through PlaylistManager; then onStop saves it and onRestart may
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while the options menu has not been built or the refresh item was removed;
     * showRefreshSpinner falls back to progressPending in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it later; the flag is also kept in the saved instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it; saved so a
     * recreated activity knows the dialog was open.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheProvider cacheProvider;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from ActivityLabels, and the share fallbacks pass
     * it to getAppName.
     */
    int defaultColor = -1;
    /**
     * -1 in either means no ringtone request is pending. They carry the chosen sound and track
     * through the rationale dialog, the system permission prompt and the settings screen, and each
     * end of that flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps on the repeat indicator reuse one
     * toast.
     */
    private Toast toast = null;
    private boolean audioBound = false;
    // Set once a bind has been requested, so that it isn't requested twice
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    private boolean blinkOn = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it run there;
     * the track info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // Track to play as soon as the audio service is connected
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService once a bind from onStart or playTrack completes and reconciles the
     * service's playlist with this one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only wraps a reference to the service; the result is checked for null
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist keeps it unless isSame says it is
                // this podcast's list; in that case this activity adopts the service's instance,
                // so the adapter shows the service's current index and state.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Check to see if it's the same playlist as the one we're loading
                    if (playlist.isSame(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(usesAudioCache());

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // playerType is set to 2 next to each playlist hand-off in this class; the
                    // value is passed on unchanged.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(usesAudioCache());
                }
                // Now that the service and its current item are known, a sync can mark the playing
                // or paused episode.
                startCacheSync();
                // A track named by the launch intent could not start before the service existed;
                // it starts here, and both flags are cleared so it starts only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; onStop still unbinds, because audioBindRequested stays
            // set.
            audioBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, selects and loads its data files, hands it to the adapter
     * and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the service to audio_cache.dat and asks it to load Podcast26507_cache.dat;
            // AudioCacheServiceReceiver starts another sync when a LOADED broadcast names either
            // file. onStart repeats these two calls when the service is already bound.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Podcast26507_cache.dat");
            // Caching is switched on in the audio service only when that service is already
            // playing this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Removing the provider from the adapter stops rows from asking a disconnected service
            // for statuses.
            cacheBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(null);
            }
        }
    };

    // Timer to handle blinking the time display
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Each tick shows the time if the last tick hid it and hides it otherwise, so two
                // ticks make one on-off cycle.
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second: it sets the seek bar and the clock from the current position
     * and reposts itself only while audio is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position; the seek bar is still set to it and the
                    // clock reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        updateCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        updateCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through seekBar puts the next run on that view's queue; onStop
                        // nulls seekBar, and a run that finds it null does nothing and stops the
                        // loop.
                        seekBar.postDelayed(Podcast26507.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in their
     * extras match each other, and with flags 0 an existing match is returned as it is, so callers
     * pass a fresh requestCode from IdGenerator to keep each play request separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that can stand on its own: besides the track index and
     * player type it carries the playlist id, the PlaylistManager key prefix, an optional title,
     * and a PendingIntent asking PlaylistManager to load Podcast26507_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String title) {
        Intent intent = new Intent("cloud.torviria.HajarBoussak.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26507_PlaylistManager.getKeyPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.HajarBoussak.extra.TITLE", title);
        }

        // Give the service an Intent that asks the PlaylistManager to load the playlist
        Intent mgrIntent = Podcast26507_PlaylistManager.buildLoadIntent(context, "Podcast26507_playlist.json");
        // A new id keeps this load request from matching an earlier PendingIntent that differs
        // only in its extras.
        intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), mgrIntent, 0));
        return intent;
    }

    /**
     * Builds share text of the form title (album, artist, date) followed by a space and the file,
     * all inside the listening_to string. Missing parts are dropped along with their commas: title
     * Ep 1 with only artist Host gives Ep 1 (Host), a space and the file. Without a title only the
     * file is used, and with neither the inner text stays empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearStr = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser.parse(yearStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(yearStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearStr);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    text += title + " ";
                }
                text += item.file;
            } else {
                String file = item.file;
                if (file != null && file.length() > 0) {
                    text = item.file;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the sound type and track first, because the storage permission answer comes back
     * later through the rationale dialog or onRequestPermissionsResult, and both read these
     * fields. With the permission already granted it sets the sound at once and clears them;
     * otherwise it shows the rationale dialog when the system asks for one, or requests the
     * permission directly.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK leaves the pending values in place for
                        // onRequestPermissionsResult; Cancel or any other button clears them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is sent as the request code, so
                                // the result comes back under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast26507.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap drops the request like Cancel
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, buttonListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to its RingtoneManager type; an unknown code sets nothing but
        // still clears the pending values.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks PlaylistManager to load Podcast26507_playlist.json with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.LOAD", null, this,
                Podcast26507_PlaylistManager.class);
        intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", "Podcast26507_playlist.json");
        intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main-thread handler so the
     * station and track callbacks can call it: the spinner dialog is removed, the texts are
     * filled, the scroll is reset to the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, where savedRepeatMode reads it back. commit writes synchronously, so the next
     * read sees the new mode. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPref = getSharedPreferences(
                "cloud.torviria.HajarBoussak.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg == null || msg.length() <= 0) {
                return;
            }
            // The toast is made once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * For a live station with real info, the title becomes the item title, a blank line and the
     * current song, and the status lists online or offline, current and unique listeners, peak,
     * maximum and bitrate, one per line. With null or the empty marker only the item title remains
     * and the status is empty, which hides that section.
     */
    private void updateTrackInfo(AudioItem item, StationInfo info) {
        String status;
        String title;
        // The empty marker is compared with ==, so only the very object StationInfo.empty()
        // returns counts as empty here.
        if (info != null && info != StationInfo.empty()) {
            String NL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                title = item.title + NL + NL + info.getSongTitle();
            } else {
                title = item.title;
            }
            status = "";
            status += getString(info.serverStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += NL;

            String str = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            status += str;

            str = getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += NL + str;

            str = getString(R.string.metadata_max_listeners, info.maxListeners);
            status += NL + str;

            str = getString(R.string.metadata_bitrate, info.bitrate);
            status += NL + str;
        } else {
            title = item.title;
            status = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = status;
        // Station info carries no artist, album or year, so those sections are cleared and hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A null or empty name or a missing service gives false; otherwise the answer is whether the
     * service's path for that name exists as a file.
     */
    private boolean isCachedOnDisk(String filename) {
        // Read once: the cache sync calls this on its worker thread while onStop may drop the service
        final AudioCacheService cacheService = this.cacheService;
        return cacheService != null
                && filename != null
                && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * This returns false for null and for the file whose station info fetch last came back bad.
     */
    private boolean isNotLastBadStation(String file) {
        return file != null && !file.equals(lastBadStationFile);
    }

    /**
     * Seek positions from the player and from its broadcasts are formatted with
     * TimeFormat.formatMillis.
     */
    private static String formatTime(int position) {
        return TimeFormat.formatMillis(position);
    }

    /**
     * Used when WRITE_SETTINGS is not yet granted on API 23 or later. After the explanation, OK
     * opens the system screen where the user grants it, and onActivityResult picks up the stored
     * request from there and goes on to the storage permission step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:cloud.torviria.HajarBoussak"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track
    private void applyPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to playlist before calling, so current is normally
                // the new list, and it is compared field by field with the service's list.
                Playlist current = playlist;
                int i = 0;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtil.areEqual(servicePlaylist.uri, current.uri)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.origin, current.origin)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.itemClass, current.itemClass)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.createTime, current.createTime)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.title, current.title)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the two differ but isSame still matches, the new list replaces the
                // service's while the playing episode keeps its place; when isSame fails, the
                // service keeps playing its own list and the method returns.
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing. Otherwise the playing item is searched in the new list, first with
                    // equals and then by file name; if it now sits third, for example, index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = -1;
                            if (newPlaylist.items != null && item != null) {
                                int size = newPlaylist.items.size();
                                for (; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.file);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the list rows and the context menu reflect whether
                // the track plays.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looked up on demand
     * because playTrack and onStop drop the cached view.
     */
    private void setStatus(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the track current locally, then, when the service reference is set and the adapter has
     * the item, hands over the playlist and starts the service's PLAY action for that index. A
     * position stored for the file in the cache goes along as SEEK_TO so playback resumes there.
     * Without a service reference nothing is played, which is why a launch auto-play waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getPosition(item.file);
                // A negative position means none is stored; 0 and above are sent.
                if (position >= 0) {
                    intent.putExtra("cloud.torviria.HajarBoussak.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            titleView = null;
            // When audioBound is false, the same intent is also bound, so audioConnection delivers
            // the service again.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone radio. Each
     * failed check shows its own toast; past them all, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("cloud.torviria.HajarBoussak.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("cloud.torviria.HajarBoussak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("cloud.torviria.HajarBoussak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Fixed to true; the audio service connection passes it to setCacheEnabled.
     */
    private static boolean usesAudioCache() {
        return true;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /** The repeat mode that setRepeatMode last kept, else the default. */
    private Playlist.RepeatMode savedRepeatMode() {
        // Falls back to OFF when nothing is stored. valueOf throws for a stored string that is not
        // a RepeatMode name; setRepeatMode only writes mode.name().
        return Playlist.RepeatMode.valueOf(getSharedPreferences("cloud.torviria.HajarBoussak.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", defaultRepeatMode().name()));
    }

    /**
     * Gives the localized name of the sound type for toasts; a type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Let the PlaylistManager expand the playlist on a background thread
        Intent mgrIntent = new Intent("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast26507_PlaylistManager.class);
        // A fresh template with the playlist id, manual origin, the shuffle mode, repeat off and
        // the episode item class is stored in PlaylistManager before the service is started.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast26507/podcast_playlist_0";
        playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClass = "cloud.torviria.HajarBoussak.Podcast26507_Episode";
        Podcast26507_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager receives the resource ids of the four parallel arrays rather than their
        // contents, plus the file to save into after expanding.
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26507_track_files);
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26507_track_titles);
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26507_track_descriptions);
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26507_track_types);
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", "Podcast26507_playlist.json");
        mgrIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three of its listeners, and
     * afterwards only swaps in the playlist and any cache provider. It then restores the scroll
     * position and, with a playlist and service present, starts a track asked for at launch.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheProvider(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||; paused on this playlist it is left
                // alone. Either way autoPlayIndex is cleared so it is tried once.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The result goes into the builders in onCreate and expandPlaylist and onto each playlist
     * PlaylistManagerReceiver installs.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saveListState stored, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updateCurrentTime(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Keeps the first fully visible row, turning -1 (no row fully visible) into 0, and with a
     * playlist also the player state name and the current index. onPause and the refresh action
     * call it so restoreListPosition can return to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is set and its playlist isSame this one; AudioServiceReceiver and
     * the prev and next buttons act through the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions get true and go straight to the
     * storage permission step.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * AsyncTask.execute runs tasks one at a time on the shared serial executor, so a new sync
     * waits for one already running; only the newest task is kept for onStop to cancel.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a device without a
     * phone radio, blocks setting a ringtone.
     */
    private boolean isCellularCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires writable storage; CacheSyncTask also accepts read-only storage because it only
     * checks that files exist.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a ProgressBar in place of the refresh icon when the menu item exists; otherwise
     * remembers the request in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a spinner asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Stores this playlist in PlaylistManager and asks it to save to Podcast26507_playlist.json;
     * the PLAYLIST_SAVED answer leads to no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.SAVE", null, this,
                Podcast26507_PlaylistManager.class);
        intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", "Podcast26507_playlist.json");
        Podcast26507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative position is ignored. The playlist reaches the episode screen through
     * PlaylistManager's static current playlist, and CLEAR_TOP reuses an episode screen already on
     * the back stack.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast26507_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast26507_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityHelper.launch(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * Fills the menu for one row. Remote, non-file items not yet held by the cache get download,
     * cancel and stream entries based on their cache status; other items get play-based entries.
     * Both kinds add pause, stop and rewind when the row is the service's current track, and
     * rewind also when the cache holds a stored position. Without a cache service only the header
     * and share are added.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // For a remote episode with downloads enabled: status NONE gives Download and
                // play, Download and Stream; STREAMING gives only Download; DOWNLOADING gives only
                // Cancel download, plus the player controls if it is the current track.
                if (item != null && item.isRemote() && !item.isFile() && !cacheService.hasFile(item.file)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        boolean isDownloadable;
                        if (cacheService != null
                                && (status = cacheService.getStatus(item.file)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            isDownloadable = true;
                        } else {
                            isDownloadable = false;
                        }
                        if (isDownloadable) {
                            if (cacheService.getStatus(item.file) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_BACKGROUND_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(item.file) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    boolean isStreamable;
                    if (cacheService != null
                            && (status = cacheService.getStatus(item.file)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        isStreamable = true;
                    } else {
                        isStreamable = false;
                    }
                    if (isStreamable) {
                        menu.add(MENU_GROUP_STREAM, index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    if (!(audioService != null && playlist.isSame(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // isCurrentTrack can only stay true when audioService is non-null, so these
                    // calls always have a service.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.file) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSame(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // The state comes from the playlist, which applyPlaylist updates from the
                    // service; a current track that is paused, for example, gets Play and Stop but
                    // not Pause.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.file) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache already holds the file.
                    if (item != null && cacheService.hasFile(item.file)) {
                        menu.add(MENU_GROUP_DELETE, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when enabled, with or without a cache service.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The overrides down to isToolbarEnabled answer fixed questions from the base activity:
     * analytics title and type, window color handling, parent class names from
     * activity_000_classes, detail status, parent navigation and toolbar use.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the material theme is active.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here, judged by canWrite rather
     * than the result code. If access is now granted and a request is stored, it goes on through
     * setRingtoneWithPermission, which may still ask for storage access; if not, the stored
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play, pause and stop go to the
     * service whenever it is set; prev and next do so only while the service plays this playlist,
     * and otherwise move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist the index is 0; otherwise the playlist's current index is
                    // sent as it is, -1 included.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", index);
                    intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.NavigationReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is fixed to SEQUENTIAL (see currentShuffleMode), so this does nothing.
            } else if (id == R.id.indicator_repeat) {
                // The cycle goes on from the mode last chosen.
                Playlist.RepeatMode mode = savedRepeatMode();
                String msg = null;
                // A stored ONE_TRACK becomes ALL_TRACKS with a toast saying all songs repeat, and
                // ALL_TRACKS wraps back to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for any of this activity's groups, even when a guard skips the action, and
        // leaves other groups to the base class.
        boolean handled = false;

        // The item ID of each context menu item is the track index
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index and is left to the base class.
        if (trackIndex != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // The ringtone, notification and alarm entries run the same two steps:
                        // write-settings access first, then the storage permission, each asked for
                        // only if missing.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, trackIndex);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                // If describeTrack yields nothing, the app name goes into
                                // listening_to instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ActivityLabels.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for this dialog reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only remote items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play request apart from other
                            // pending play intents.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                    trackIndex, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // A bound cache service gets the download and the play request
                                // directly; otherwise the service is started with a DOWNLOAD
                                // intent carrying the URI, autoplay on and the same pending play
                                // intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.file, false, true, pendingIntent);
                                } else {
                                    // Start the cache service with the download request
                                    Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", audioItem.file);
                                    intent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", true);
                                    intent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Same as above without autoplay: a bound service downloads only if
                            // needed, an unbound one is started with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", audioItem.file);
                                intent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadIfNeeded(audioItem.file, false);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL:
                    // Cancelling needs the bound service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.file);
                        }
                    }
                    break;

                // Streaming and playing both go through playTrack.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrack(trackIndex);
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when this row is the current track of the service's
                    // playlist; caching stays enabled in the service.
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the playing track the player seeks to 0 and the stored position is reset;
                // for any other track only the stored position is reset, which needs the cache
                // service. The list is redrawn whenever one of these happened.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean itemChanged = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getFile(trackIndex), 0);
                            }
                            itemChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getFile(trackIndex), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An unbound cache service is started with a DELETE intent for the
                            // file; a bound one deletes it directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", audioItem.file);
                                startService(intent);
                            } else {
                                cacheService.deleteFile(audioItem.file);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores dialog and menu state, reads the track to auto-play, then gets
     * the playlist: from PlaylistManager when it is expandable, or built here from resources
     * otherwise. A load already running in the manager is not started again; its result reaches
     * the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26507_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ActivityLabels.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A dialog that was showing or a fetch that was in progress both count as restoring
            // track info, which sets the maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoShowing = restoringTrackInfo;
            lastBadStationFile = savedInstanceState.getString(LAST_BAD_STATION_FILE);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // A saved status message, such as a player error, goes back into the title view.
                setStatus(statusText);
            }
            progressPending
                    = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded
                    = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable
                    = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent names no track; refreshList or the service connection plays it
            // and clears it.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        if (!Podcast26507_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean isFirstTime = !trackInfoShowing
                        && !restoringTrackInfo;
                // A first start accepts a playlist up to one day old; when track info is being
                // restored, 0 is passed instead.
                long maxAge = isFirstTime ? DEFAULT_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as the template expandPlaylist builds.
                builder.id = "Podcast26507/podcast_playlist_0";
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDING;

                Resources resources = getResources();
                String[] files = resources.getStringArray(
                        R.array.Podcast26507_track_files);
                String[] titles = resources.getStringArray(
                        R.array.Podcast26507_track_titles);
                String[] descriptions = resources.getStringArray(
                        R.array.Podcast26507_track_descriptions);
                String[] types = resources.getStringArray(
                        R.array.Podcast26507_track_types);

                // Items start null and are filled only when all four arrays exist and share one
                // length; with five files but four descriptions the list stays null, yet the
                // playlist is still stamped and marked EXPANDED.
                builder.items = null;
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDING;
                expand:
                {
                    if (files != null
                            && titles != null
                            && descriptions != null
                            && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; ++i) {
                            // Stop filling the list once expanding has been cancelled
                            if (builder.expandState == Playlist.PlaylistBuilder.ExpandState.CANCELLED) {
                                break expand;
                            }
                            // valueOf throws IllegalArgumentException for a type string that is
                            // not a TrackType name.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.file = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.createTime = System.currentTimeMillis();
                    builder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDED;
                }

                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "cloud.torviria.HajarBoussak.Podcast26507_Episode";
                playlist = builder.build();
                // The service may not be connected yet; in that case a launch auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A restored activity keeps its saved flags; a fresh one asks
                // Playlist.isExpandable.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // A running expansion gets its spinner back; a load alone shows none.
            if (Podcast26507_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and OK or cancel marks it closed. Cancelling
     * the progress dialog stops the fetch and removes the dialog, so the next showDialog builds it
     * afresh and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed here only when a fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar when sharing is available and removed otherwise. The
     * refresh item is kept only when refreshNeeded is set, and a spinner asked for earlier is put
     * on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished track info fetch, clears the pending item and drops the service
     * reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items; unhandled ones, the two shuffle items included, go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the episode screen for the current track only when the service plays
                    // this playlist and an index is set; otherwise a toast says there is no
                    // current track.
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast26507_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast26507_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before refreshing so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text unless it is empty or equals the
            // no_track string, wrapped in listening_to and followed by the playing file: text X
            // and file f.mp3 give listening_to(X), a space and f.mp3. Without a track it falls
            // back to describeTrack of the playlist's current item, then to the app name.
            case R.id.share: {
                // Prefer the now playing text if available
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String desc = audioService.getNowPlayingText();
                    if (desc != null && desc.length() > 0
                            && !desc.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, desc);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.file;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ActivityLabels.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills five sections from the stored texts and hides any section whose
     * text is empty, with a default when the title is empty. For the progress dialog, starts the
     * fetch that fits pendingItem: station info for live streams, tag reading from the asset for
     * bundled files, and stream reading for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while the dialog is not marked showing or its view has not been
            // inflated.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the view has laid out the new
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Without a pending item there is nothing to fetch, and the spinner is removed through
            // the handler at the end.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A station without a file, or whose info came back bad last time, is not
                    // asked again; its dialog shows the title only.
                    if (isNotLastBadStation(item.file)) {
                        pendingItem = item;
                        StationInfoReceiver receiver = new StationInfoReceiver() {
                            @Override
                            public void onStationInfoReceived(AudioItem receivedItem, StationInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onBadStationInfoReceived(AudioItem receivedItem, String html) {
                                // Remembering the file makes the next request for this station
                                // skip the network.
                                lastBadStationFile = item.file;
                                showTrackInfo(item, StationInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.file);
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoReceiver receiver = new TrackInfoReceiver() {
                    @Override
                    public void onTrackInfoReceived(AudioItem receivedItem, final String title, final String album,
                                                    final String artist, final String year) {
                        // Clears the fetch state before posting, then on the main thread replaces
                        // the spinner with the info dialog; an empty tag title falls back to the
                        // item's title, and the station section stays empty.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onBadTrackInfoReceived(AudioItem receivedItem, String html) {
                        showTrackInfo(item, null);
                    }
                };
                // Bundled assets are opened with openFd under the playlist folder: folder audio
                // and file ep1.mp3 give audio/ep1.mp3, while a null or empty folder uses the file
                // name alone.
                if (item.isAsset()) {
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(receiver);
                    trackInfoTask = localTask;
                    try {
                        String file = item.file;
                        String folder = playlist.folder;
                        String fileName;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + file;
                        } else {
                            fileName = file;
                        }
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by StreamTrackInfoTask.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(receiver);
                trackInfoTask = streamTask;
                streamTask.execute(item.file);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows goto_current_track under the same condition its handler checks: the service plays this
     * playlist and an index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each of the three codes sets the matching sound for the stored track when the first result
     * is a grant; whatever the outcome, the stored request is cleared afterwards, the default
     * branch included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and reruns the playlist step by the manager's stored
     * status: EXPANDED re-expands from resources, SAVED reloads with a one-day maximum age, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.refreshAds();
            PlaylistStatus status = Podcast26507_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep the pending item so the track info can be requested again
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_STATION_FILE, lastBadStationFile);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR,
                trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                progressPending);

        savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
                refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Re-reads the play mode, binds the audio service unless a bind is up or already asked for,
     * starts and binds the cache service, and registers four local receivers. Each step is guarded
     * so a second onStart without an onStop does not repeat it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("cloud.torviria.HajarBoussak.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed but does not start it; the START
            // action and player type travel with the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // When the service is still bound from before, its data files are selected and loaded
            // again.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Podcast26507_cache.dat");
        }

        if (cacheReceiver == null) {
            // Receivers on LocalBroadcastManager only see broadcasts sent within this app's
            // process; onStop unregisters each and nulls its field, so these null checks prevent
            // registering twice.
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.HajarBoussak.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.HajarBoussak.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cloud.torviria.HajarBoussak.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver acts on LOADED, NOT_LOADED, EXPANDED and ERROR; SAVED is
            // registered but leads to no action.
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in an order that matters: the playlist is saved while PlaylistManager is
     * idle, the sync is cancelled before the services go away, and the adapter loses its cache
     * provider and the cache is asked to save before cacheService is nulled. Then receivers are
     * unregistered, cached views dropped so they are looked up again, and the spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast26507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // audioBindRequested also covers a bind that has not connected yet, so it is undone too.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheProvider(null);
        }

        // Runs before cacheService is set to null below, since it is handed that reference.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 is ignored, so toolbarColor keeps its last real value.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This class looks up recycler, track_title, time_current and contentAdLayout in this
        // layout by id.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    /**
     * Installs the playlists PlaylistManager delivers. LOADED and EXPANDED both take the manager's
     * current playlist, apply the stored repeat mode and the shuffle mode, hand it to the service
     * through applyPlaylist and refresh the list and menu; LOADED also saves it, EXPANDED hides
     * the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new list outright if
                // it has none or holds the old one, on top of what applyPlaylist does.
                boolean changePlaylist = (audioService != null)
                        ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast26507_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and the menu as they are.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlaylist = (audioService != null)
                        ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast26507_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
                return;
            }
            if (!"cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw the list, deleting a file of this
     * playlist shows a toast, loading one of this screen's data files starts a new sync and
     * redraws, and an error message is shown as a toast. Downloaded, already-in-cache and
     * cancelled broadcasts cause no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.ReciterApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.ReciterApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            } else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
                // indexOf gives -1 for a URI not in this playlist, so deletions of other files
                // stay silent.
                if (uriString != null && uriString.length() > 0 && playlist != null
                        && playlist.indexOf(uriString) != -1) {
                    Toast.makeText(Podcast26507.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
                // Only the two data files this activity selects in onStart and in the connection
                // trigger a sync.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast26507_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.torviria.ReciterApp.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26507.this,
                            message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * list, position changes move the seek bar and clock when the seek bar exists, and an error
     * message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("cloud.torviria.HajarBoussak.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.HajarBoussak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("cloud.torviria.HajarBoussak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    updateCurrentTime(formatTime(position));
                    return;
                }
            } else if ("cloud.torviria.HajarBoussak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.torviria.HajarBoussak.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("cloud.torviria.HajarBoussak.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("cloud.torviria.HajarBoussak.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatus(errMsg);
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Walks the playlist once and returns whether any cache entry changed. Each item the cache
         * knows gets its downloaded flag matched to the file on disk; with a service set, queued
         * downloads resume on a network, stale playing marks are cleared and the current track's
         * status is set from the player. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // onStop and onDestroy drop the services on the main thread while this pass runs
            final AudioCacheService cacheService = Podcast26507.this.cacheService;
            // Read once like cacheService, so a null set by onDestroy partway through cannot reach
            // the loop.
            final AudioService audioService = Podcast26507.this.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean mounted = false;
                // Read-only storage counts as mounted because only file existence is checked.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mounted = true;
                }
                boolean networkAvailable = ConnectivityUtil.isNetworkAvailable();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // For another playlist an empty item stands in, so no row matches the
                        // current track.
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.file;
                            boolean itemIsCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.isInCache(filename)) {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);

                                // A downloaded flag without its file is cleared; a DOWNLOADED
                                // status without the flag becomes the flag when the file exists
                                // and NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean filePresent = mounted && isCachedOnDisk(filename);
                                    if (!filePresent) {
                                        cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean filePresent = mounted && isCachedOnDisk(filename);
                                    if (filePresent) {
                                        cacheService.setDownloaded(filename, true);
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote downloads resume only while the network is up, and
                                // live streams are skipped; PLAYING or STREAMING on any item other
                                // than the service's current track of this playlist becomes
                                // STOPPED.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadIfNeeded(item.file, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !itemIsCurrentTrack)) {
                                    // Only the current track can be playing or streaming
                                    cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current track playing from a stream becomes STREAMING, playing
                            // otherwise PLAYING, and paused PAUSED; a stopped player leaves its
                            // status as it is.
                            if (isSamePlaylist && itemIsCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(filename, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run, and items that need no
                    // change are skipped before changed is set.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.file;
                            if (cacheService.isInCache(filename)) {
                                CacheItem cacheItem = cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (mounted && isCachedOnDisk(filename)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && isCachedOnDisk(filename)) {
                                        cacheService.setDownloaded(filename, true);
                                    } else {
                                        cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
