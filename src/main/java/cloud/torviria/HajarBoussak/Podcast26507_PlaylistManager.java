/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its status in a field and in private shared preferences,
 * then reports the outcome with a local broadcast that carries the file name, playlist id or
 * status. The static currentPlaylist links the actions: LOAD and EXPAND replace it on success,
 * while EXPAND and SAVE start from it. CANCEL is handled in onStartCommand on the calling thread.
 * There it marks the live file or builder and sets a flag that the worker checks once a load or
 * build returns.
 */
package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26507_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful LOAD or
	 * EXPAND or by setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	// Set this to UNKNOWN at the outset - will reset when starting a new action so the previous status
	//  won't show when starting a new action
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast26507_PlaylistManager() {
		super("Podcast26507_PlaylistManager");
    }

	/**
	 * Callers start the service with this intent; the file name reaches Playlist.PlaylistFile.read
	 * through loadPlaylist.
	 */
	static Intent buildLoadIntent (Context context, String playlistFileName) {
		Intent i = new Intent ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.LOAD", null, context, Podcast26507_PlaylistManager.class);
		i.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", playlistFileName);
		// 0 so the saved file is always loaded back in, whatever its age
		i.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns a Playlist only when the read was not cancelled, did not end FAILED, and the file's
	 * timestamp passes the age test; otherwise it returns null with the reason in status, except
	 * after a cancel, where the caller sets status. For example, with a limit of 86,400,000 ms, a
	 * file stamped two hours earlier has age 7,200,000 and gives FRESH, one stamped 25 hours
	 * earlier gives STALE, and a timestamp later than now gives a negative age and also STALE.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {			
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// We can construct the expanded playlist from the entire saved file
						result = new Playlist(playlistFile, this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sets currentPlaylist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the status last written by updateStatus, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must name the same preferences file as saveStatusPref, or the status written by the
		// service is never seen here.
		SharedPreferences prefs = cw.getSharedPreferences ("com.example.podcasts.Podcast26507.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains ("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Matches the start of the action and broadcast names used in this class.
	 */
	public static String getKeyPrefix() {
		return "cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.";
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and falls through to
	 * ERROR_SAVING and an error broadcast; an IOException from write ends the same way.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					// Returning here keeps the success path away from the error status below.
					broadcastPlaylistSaved (filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	/**
	 * The field must be set before broadcastError, which reads it for the STATUS extra; the
	 * preference copy lets other components read it through readStatus.
	 */
	private void updateStatus (PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences ("com.example.podcasts.Podcast26507.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows this call.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers must allow for the file name and playlist id being absent, since each is added
	 * only when non-null.
	 */
	private void broadcastError (String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", filename);	
		}
		if (playlistID != null) {
			intent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.PLAYLIST_ID", playlistID);	
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the persisted status, so they need only a ContextWrapper and not a
	 * reference to the running service.
	 */
	static boolean isExpanding (ContextWrapper cw) {
		return readStatus (cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast from onHandleIntent needs it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so its write can finish; an unfinished read
		// is marked CANCELLED, and a pending or running expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
					playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.PENDING ||
				playlistExpander.expandState == Playlist.PlaylistBuilder.ExpandState.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored first so that isLoadingOrExpanding reports true while the file is
			// read.
			if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// An empty or missing file name goes straight to ERROR_LOADING without touching
				// any file.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist (filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and wins over a loaded
					// playlist; the builder check also covers a builder left from an earlier
					// EXPAND in this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename,null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null without a cancel, so the STATUS
						// extra carries STALE, NOT_FOUND or ERROR_LOADING as the reason.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError (filename,null);
				}
			}
			else if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so the rest of EXPAND uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist simplePlaylist = currentPlaylist;
				if (simplePlaylist != null) {
					String playlistID = simplePlaylist.id;
					// Each id must name a string-array resource; the default 0 is not a valid
					// resource id, so getStringArray throws Resources.NotFoundException when an
					// extra is missing.
					int filesResID = intent.getIntExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is requested only when the file name is not empty; a null name still
					// reads SAVE_AFTER_EXPANDING, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before this point stops EXPAND before any resources
					// are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
						return;
					}
					else if (simplePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks and build, so a CANCEL arriving
							// meanwhile can reach it through cancel().
							playlistExpander = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descs = resources.getStringArray(descsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.title = simplePlaylist.title;
								playlistExpander.author = simplePlaylist.author;
								playlistExpander.description = simplePlaylist.description;
								playlistExpander.artwork = simplePlaylist.artwork;
								playlist = playlistExpander.addTracks(files, titles, descs, trackTypes)
									.build();
							}
						}
					}
					// Checked after build returns, so a cancel during building gives
					// CANCELLED_EXPANDING even if a playlist was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist becomes the expanded one.
						AudioService.onPlaylistExpanded(simplePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// When saving follows, status moves on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist (playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("cloud.torviria.HajarBoussak.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds when this intent reaches the worker, which
				// may be the result of an EXPAND queued before it.
				savePlaylist (currentPlaylist, filename);
			}
			else if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.CANCEL".equals(action)) {
				// no-op
			}
		}
    }

	/**
	 * Runs on the main thread as the intent arrives, so CANCEL takes effect while an earlier
	 * intent is still being handled on the worker. The intent is still passed to super, which
	 * queues it, and onHandleIntent then treats CANCEL as a no-op.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startID) {
		// The one time we actually handle an intent without invoking the worker thread &
		//  the duplicate code that goes with that
		if (intent != null) {
			String action = intent.getAction();
			if ("cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then applies its own cancellation to
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}

}
