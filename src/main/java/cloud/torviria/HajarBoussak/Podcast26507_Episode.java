/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, rewind
 * or delete it. On start the activity binds to two services. One is an audio player whose playlist
 * and position it reads and drives. The other is an audio cache that stores downloaded files,
 * per-file positions and statuses. Three local broadcast receivers, registered in onStart and
 * removed in onStop, feed player state, download progress and cache changes back into the seek
 * bar, status text, play/pause buttons and menus. Updates are filtered against the shown track,
 * identified by trackIndex in playlist and by that item's file URI.
 */
package cloud.torviria.HajarBoussak;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.torviria.HajarBoussak.AudioService.PlaybackState;
import cloud.torviria.HajarBoussak.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast26507_Episode extends AndromoActivity {

	/**
	 * Gates the download entries. The context menu adds download items, and onPrepareOptionsMenu
	 * shows download, cancel and delete, only while this is true.
	 */
	private static boolean downloadsEnabled = false;
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Ids of items added to the long-press menu in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CM_DOWNLOAD_ID = 12;
	private static final int CM_CANCEL_DOWNLOAD_ID = 13;
	private static final int CM_STREAM_ID = 14;
	private static final int CM_PLAY_ID = 15;
	private static final int CM_PAUSE_ID = 16;
	private static final int CM_STOP_ID = 17;
	private static final int CM_REWIND_ID = 18;
	private static final int CM_DELETE_ID = 19;

	/**
	 * Plays the shown episode with the mode read from preferences in onStart. It is set on the
	 * play button and, while the pause button is hidden, on the whole buttons area.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playEpisode(playMode);
		}
	}

	/**
	 * Pauses the player, but only when it is on the shown track (see pausePlayback).
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible to mark a paused track.
	 * startBlinking starts it; stopBlinking halts it and leaves the label visible.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives player broadcasts. State and position messages are applied only when they concern
	 * the shown track, so another track or player does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.HajarBoussak.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("cloud.torviria.HajarBoussak.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("cloud.torviria.HajarBoussak.extra.CURRENT_ITEM");
				
				// Any mismatch resets the display: a player type other than 2, no playlist or
				// item, a playlist current index that differs from the shown track, or an item
				// that is not the playlist's current one. Example: the player moves to track 3
				// while track 5 is shown, so track 5's seek bar returns to 0:00 and the play
				// button reappears.
				if(playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				} else {
					updatePlaybackState(PlaybackState.valueOf(stateStr));
				
					if(PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
						// Playing may mean the player has moved off the shown track, so the
						// go-to-current menu item is rechecked.
						updateGotoMenuItem();
					}
				}
				
			} else if ("cloud.torviria.HajarBoussak.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("cloud.torviria.HajarBoussak.extra.FILE");
				// The position is both shown and stored in the cache, so reopening the episode
				// later resumes from it through restoreProgress.
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("cloud.torviria.HajarBoussak.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(fileUri, position);
					}
				}
				
			} else if ("cloud.torviria.HajarBoussak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now-playing text
			} else if ("cloud.torviria.HajarBoussak.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the player to the new track unless it is already showing that
				// index.
				int newTrackIndex = intent.getIntExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}

			} else if ("cloud.torviria.HajarBoussak.broadcast.ERROR".equals(action)) {
				// Errors are reflected only while bound to the player; otherwise they are ignored.
				if (audioService == null) {
					return;
				}
				updateStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Receives broadcasts from the file downloader. Each branch requires a non-empty source URI
	 * equal to the shown file, so nothing matches while getCurrentFileUri returns its empty
	 * fallback.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent
							.getLongExtra("cloud.torviria.ReciterApp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("cloud.torviria.ReciterApp.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads as x of y and the progress bar is
					// updated. With an unknown total of 0, only the byte count is shown and the
					// bar keeps its last state.
					if (totalBytes > 0) {
						setStatusText(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context
								.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(
								TimeFormat.toProgressValue(progressBytes),
								TimeFormat.toProgressValue(totalBytes));
					} else {
						setStatusText(TimeFormat.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}

			} else if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

			} else if ("cloud.torviria.ReciterApp.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String message = intent
							.getStringExtra("cloud.torviria.ReciterApp.extra.ERROR_MESSAGE");
					// A non-empty downloader message is placed inside the error template;
					// otherwise the generic label for the ERROR status is used.
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts and refreshes the status text and the download menu items
	 * for the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.ReciterApp.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
				// A finished load of either the older or the current cache file can change which
				// files are cached, so both refresh the menus.
				if (filename != null
						&& (filename.equals(OLD_AUDIO_CACHE_FILENAME) || filename
								.equals(AUDIO_CACHE_FILENAME))) {
					updateMenuItems();
				}

			} else if ("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
				
			} else if("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADED".equals(action)
					 || "cloud.torviria.ReciterApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and a file found already cached both end in DOWNLOADED. The
				// status is also written back to the cache, together with the player position when
				// the player is on the shown track.
				final String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);
					Podcast26507_Episode.this.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			} else if("cloud.torviria.ReciterApp.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					
					// The "deleted" text stays up for DELETED_MESSAGE_SHOW_MILLIS (4500 ms), then the
					// real status is recomputed. Playing or paused wins over the cache status,
					// because the service may still be playing the deleted file.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											CacheStatus status = audioCacheService
													.getStatus(getCurrentFileUri());
											updateStatusText(status);
										}
									}
								} else {
									if (audioCacheService != null) {
										CacheStatus status = audioCacheService
												.getStatus(getCurrentFileUri());
										updateStatusText(status);
									}
								}
				
								updateMenuItems();
							}
						}, Podcast26507_Episode.DELETED_MESSAGE_SHOW_MILLIS);
					}
					// The toast appears at once, while the status text reverts only after the
					// delay.
					Toast.makeText(Podcast26507_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if("cloud.torviria.ReciterApp.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}

			} else if("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR".equals(action)) {
				// This branch and STATUS_CHANGE read the file from the FILE extra, not from
				// FROM_URI.
				final String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("cloud.torviria.ReciterApp.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if("cloud.torviria.ReciterApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String statusStr = intent.getStringExtra("cloud.torviria.ReciterApp.extra.STATUS");
					if(statusStr != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// CacheStatus constant; a null string is skipped by the check above.
						final CacheStatus status = CacheStatus.valueOf(statusStr);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the bind from onStart or startAndBindService completes. It decides whose playlist
	 * the player uses and then aligns the seek bar with the player.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Without a service object nothing else is set up, and audioServiceConnected stays
			// false.
			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;
			setupSeekBar();

			if (playlist != null) {
				// Set playlist, but only if something isn't currently playing
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the player already holds a non-empty playlist, three cases apply. The same
				// playlist is adopted, so this screen shares the player's instance and current
				// index. A different one that is preparing, playing or paused is left alone. In
				// any other state it is replaced by this playlist. An empty or absent player
				// playlist is always replaced.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSame(currentPlaylist)) {
						playlist = currentPlaylist;
					} else if (currentPlaylist.state == PlaybackState.Preparing
							|| currentPlaylist.state == PlaybackState.Playing
							|| currentPlaylist.state == PlaybackState.Paused) {
						// don't change
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The options menu depends on the player, so it is rebuilt now that one is bound.
				supportInvalidateOptionsMenu();

				// Reconnecting to a player paused on the shown track restores the blinking time
				// label.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the player's non-empty playlist
				// only if the player type is 2 and the playlist names this class as its item class
				// or owner. It then shows that playlist's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if(audioService.getPlayerType() == 2) {
						// Check if this is our playlist
						final String ourClassName = Podcast26507_Episode.this.getClass().getName();
						boolean isOurPlaylist = false;
						if (ourClassName.equals(currentPlaylist.itemClass)) {
							isOurPlaylist = true;
						} else if (ourClassName.contains(currentPlaylist.ownerId)) {
							isOurPlaylist = true;
						}
						if (isOurPlaylist) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
		
	};
	/**
	 * audioServiceBinding is set when bindService is called, and audioServiceConnected when the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true.
	 */
	private boolean audioServiceConnected;
	private boolean audioServiceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Runs when the cache-service bind completes. It loads the cache files and shows the shown
	 * file's status. Unless the player is on the shown track, it also restores the saved position.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;

			if (audioCacheService != null) {
				// The older cache file is switched to first and then the current one is requested;
				// onStart makes the same pair of calls when already connected.
				audioCacheService.switchToFile(OLD_AUDIO_CACHE_FILENAME);
				audioCacheService.requestLoad(AUDIO_CACHE_FILENAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.file);

						boolean isCurrentTrack = false;
						if (audioService != null && playlist.isSame(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							isCurrentTrack = true;
						}
						// For the player's current track, the seek bar takes the live position in
						// setupSeekBar instead of the stored one.
						if (!isCurrentTrack) {
							restoreProgress(item.file);
						}
					}

					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
		
	};

	private boolean cacheServiceConnected;
	private boolean cacheBindingRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Position of Podcast26507's class in the activity_000_classes array, or -1 until onCreate
	 * finds it.
	 */
	int parentClassIndex = -1;
	private boolean blinkVisible;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Views are looked up lazily by their setters; statusText and seekBar are cleared in onStop
	 * and fetched again later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * The playlist being shown and the shown item's index in it; -1 means no track is shown yet.
	 * trackIndex is saved under the key Track.
	 */
	private Playlist playlist;
	private int trackIndex = -1;

	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and the Play context item, replaced from preferences on each
	 * onStart. STREAM plays uncached remote files from their URI; any other mode downloads them
	 * instead (see playEpisode).
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private final Handler handler = new Handler();

	/**
	 * Cache file names passed to the cache service: the older name is switched to, then the
	 * current name is loaded.
	 */
	private static final String OLD_AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILENAME = "Podcast26507_cache.dat";
	private static final int DELETED_MESSAGE_SHOW_MILLIS = 4500;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26507_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Skips the add when the menu already has an item with this id, so no entry appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * A file can be downloaded when the cache service is bound and the file is not queued,
	 * downloading, downloaded or playing. Example: PAUSED or NONE gives true and QUEUED gives
	 * false; an unbound cache gives false.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus status = resolveCacheStatus(fileUri, CacheStatus.NONE);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears the field. The player's
	 * current track of the shared playlist takes its max, position and total from the player. Any
	 * other track shows the position saved in the cache.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null && playlist.isSame(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

			// Only the current track of the playing playlist takes its position from the service
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				// Positions are in milliseconds; a non-positive position is shown as 0:00.
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTimeText(TimeFormat.formatMillis(totalTime));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop; progressUpdater reposts itself while
					// playback continues.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// Load progress from cache
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Only the position is restored here; the max stays as showTrack set it from the
				// item duration.
				if (audioCacheService != null && item != null) {
					int savedPosition = audioCacheService.getPosition(item.file);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTimeText(TimeFormat.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Respond to seek events
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The player is seeked only when it is on the shown
					// track; otherwise the new position is just stored in the cache, and
					// playEpisode later sends it as the start position.
					boolean isCurrentTrack = false;
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSame(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							isCurrentTrack = true;
						}
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setPosition(getCurrentFileUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				});

			// The pause button shows only while the player is playing the shown track of this
			// playlist.
			boolean showPause = audioService.isPlaying() && isCurrentTrack;
			updatePlayPauseButtons(showPause);
		}
	}

	/**
	 * Returns the shown item's file URI, or an empty string when there is no playlist or item.
	 * Broadcast handlers require a non-empty URI, so the empty value never matches them.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.file;
			}
		}
		return "";
	}

	/**
	 * These setters find their views on first use and skip silently if the layout lacks them.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Forcing the label visible keeps a stop mid-cycle from leaving it hidden. The method returns
	 * early when the label was never looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer == null || currentTimeText == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The whole buttons area gets the listener of the visible button, so a tap anywhere in it
	 * toggles playback.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

/**
 * Switches the screen to another item. Nothing changes when the playlist or the item is missing.
 * Otherwise trackIndex moves first, since later steps read it to find the shown file.
 */
private void showTrack(int which) {
		if(playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(which);
		if(item == null) {
			return;
		}
		
		trackIndex = which;

		final String title = item.title;
		final String description = item.description;
		String dateText = "";
		final String date = item.date;
		// A parsable date is shown relative to now with minute resolution and abbreviated units;
		// an unparsable one is shown as given.
		if(date != null && date.length() > 0) {
			Date parsedDate = DateParser.parse(date);
			Date now = new Date();
			if(parsedDate != null) {
				CharSequence relDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH);
				dateText = relDate.toString();
			} else {
				dateText = date;
			}
		}

		// Title and date
		TextView tv = (TextView) findViewById(R.id.title_text);
		if(tv != null) {
			tv.setText(title);
		}
		tv = (TextView) findViewById(R.id.track_text);
		String trackText = null;
		if(trackIndex != -1 && playlist != null) {
			// Track numbers are shown 1-based: index 0 in a 12-item playlist formats with 1 and
			// 12.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		}
		if(tv != null) {
			if(trackText != null) {
				tv.setText(trackText);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		tv = (TextView) findViewById(R.id.date_text);
		if(dateText != null && dateText.length() > 0) {
			if(tv != null) {
				tv.setText(dateText);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if(tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		// Description
		if(description != null) {
			tv = (TextView) findViewById(R.id.description_text);
			if(tv != null) {
				tv.setText(description);
			}
		} else {
			tv = (TextView) findViewById(R.id.description_text);
			if(tv != null) {
				tv.setText(getString(R.string.no_description));
			}
		}

		// Artist
		final TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		final View artistLineView = (View) findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView) findViewById(R.id.artist_text);

		// The artist heading, divider and text are shown or hidden together.
		String artist = "";
		if(artist.length() > 0) {
			if(artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if(artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if(artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if(artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if(artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(item.file);
		CacheStatus status = getCacheStatus(item.file);

		// The progress bar stays up only if the new file is downloading, so another file's
		// progress does not linger.
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(item.file);

		// Item durations are in seconds and the seek bar works in milliseconds. Example: 95 s
		// gives a max of 95000 and a total label from formatSeconds.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormat.formatSeconds(item.duration));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoMenuItem();
		updateMenuItems();

		// Finally aligns the buttons, blinking and status with the player's current state.
		syncWithService();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast26507_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id it has in episode_controls.
			musicControlsStub.setInflatedId(View.NO_ID);

			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Finds the parent activity's position by prefixing each class-name entry with the package
		// name and comparing it with Podcast26507's full name. Both loops stop at the first match.
		if (parentClassIndex == -1) {
			final int arrayIds[] = new int[] { R.array.activity_000_classes };
			final String packagePrefix = getPackageName() + ".";
			final String parentClassName = Podcast26507.class.getName();

			int classesArrayId;
			for (int i = 0; i < arrayIds.length; i++) {
				classesArrayId = arrayIds[i];
				final String[] classNames = getResources().getStringArray(classesArrayId);

				for (int j = 0, numClasses = classNames.length; j < numClasses; j++) {
					final String activityClassName = packagePrefix + classNames[j];
					if (parentClassName.equals(activityClassName)) {
						parentClassIndex = j;
						break;
					}
				}
				if (parentClassIndex != -1) {
					break;
				}
			}
		}

		// Restores the index saved under Track; onStart shows it once a playlist is available.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int pos = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast26507_PlaylistManager.getCurrentPlaylist();
				showTrack(pos);
			}
		}

		ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTintColor to derive the tint from the toolbar theme.
		applyTintColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent replaces the playlist with the manager's current one, if any, and shows the
	 * requested index; a missing index of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = Podcast26507_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int pos = intent.getIntExtra("TRACK_INDEX", -1);
			if (pos != -1) {
				showTrack(pos);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * -1 means no swatch color: the backgrounds keep their colors, but the tint is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			musicControls = (LinearLayout) findViewById(R.id.episode_header);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from the cache and player
	 * state. Without a bound cache or a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(audioCacheService == null || playlist == null) {
			return;
		}
		
		final AudioItem currentItem = playlist.getItem(trackIndex);
		
		// The first case is a remote item not yet in the cache, which can offer download, cancel
		// and stream. In the other cases Play is offered unless the player is already playing the
		// shown track.
		if(currentItem != null && currentItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUri())) {
		
			if(downloadsEnabled && canDownload(getCurrentFileUri())) {
				// Audio not in cache and not queue/downloading
				// Download (and play)
				addMenuItemIfAbsent(menu, CM_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, CM_DOWNLOAD_ID, R.string.audio_context_menu_download);
			}
			if(isQueuedOrDownloading(getCurrentFileUri())) {
				// Audio not in cache, queue/downloading
				// Cancel download
				addMenuItemIfAbsent(menu, CM_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
			}
			
			// Stream
			String fileUri = getCurrentFileUri();
			boolean streamable = false;
			if(audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(fileUri);
			
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED) {
					streamable = true;
				}
			}
			if(streamable) {
				addMenuItemIfAbsent(menu, CM_STREAM_ID, R.string.audio_context_menu_stream);
			}
			
			// Pause
			if(isServiceOnShownTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, CM_PAUSE_ID, R.string.audio_context_menu_pause);
			}
			
			// Stop
			if(isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, CM_STOP_ID, R.string.audio_context_menu_stop);
			}
		} else if(audioService == null) {
			// No service
			if(!isServiceOnShownTrack() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, CM_PLAY_ID, R.string.audio_context_menu_play);
			}
		} else {
			// Service exists
			
			// Play
			if(!isServiceOnShownTrack() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, CM_PLAY_ID, R.string.audio_context_menu_play);
			}
			
			// Pause
			if(isServiceOnShownTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, CM_PAUSE_ID, R.string.audio_context_menu_pause);
			}
			
			// Stop
			if(isServiceOnShownTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, CM_STOP_ID, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind
		if(seekBar != null) {
			if(seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, CM_REWIND_ID, R.string.audio_context_menu_rewind);
			}
		}
		
		// Delete
		if(audioCacheService.hasFile(getCurrentFileUri())) {
			addMenuItemIfAbsent(menu, CM_DELETE_ID, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * True when the player holds this same playlist and its current index is the shown track.
	 */
	private boolean isServiceOnShownTrack() {
		boolean onShownTrack = false;
		if(playlist != null) {
			if(audioService != null && playlist.isSame(audioService.getPlaylist())) {
				if(audioService.currentTrackIndex == trackIndex) {
					// Current track
					onShownTrack = true;
				}
			}
		}
		
		return onShownTrack;
	}

	/**
	 * Counts QUEUED and DOWNLOADING, while isDownloading counts only DOWNLOADING; both return
	 * false when the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
			if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Refills the field after onStop has cleared it.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private boolean isDownloading(String fileUri) {
		if(audioCacheService == null) {
			return false;
		}
		CacheStatus status = audioCacheService.getStatus(fileUri);
		return (status == CacheStatus.DOWNLOADING);
	}

	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist())) {
			playlistPlaying = true;
		}
		return playlistPlaying;
	}

	/**
	 * Shows the cache's status for the file, or leaves the text unchanged when the cache is
	 * unbound.
	 */
	private void refreshCacheStatus(String fileUri) {
		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUri);
			updateStatusText(status);
		}
	}

	/**
	 * When bound and the service is on the shown track, the player position is saved along with
	 * the status; otherwise only the status is.
	 */
	private void updateCacheStatus(String fromUri, CacheStatus status) {
		if (fromUri != null && audioCacheService != null
				&& playlist != null) {
			
			// -1 marks that no player position was read, which happens unless the player is on the
			// shown track.
			int progress = -1;
			if(audioService != null && isServiceOnShownTrack()) {
				progress = audioService.getCurrentPosition();
			}
			
			if(progress != -1) {
				audioCacheService.setPositionWithStatus(fromUri, progress, status);
			} else {
				audioCacheService.setStatus(fromUri, status);
			}
		}

	}

	/**
	 * Returns NONE when the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		}

		return status;
	}

	/**
	 * Like getCacheStatus, but substitutes defaultStatus when the cache reports NONE. Example:
	 * with PLAYING as the default, a file with status NONE gives PLAYING and a downloaded file
	 * gives DOWNLOADED, so the cache label takes precedence.
	 */
	private CacheStatus resolveCacheStatus(String fileUri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		}

		if(status == CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar hides once progress reaches max: 40 of 100 stays visible, while 100 of 100 is GONE.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			final int visibility;
			if (progress < max) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}
			downloadProgress.setVisibility(visibility);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the go-to-current item when the player holds this playlist and the playlist's current
	 * index is not the shown track. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentVisibility = gotoCurrentTrackItem.isVisible();
			boolean visible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistPlaying()
					&& !isCurrentTrack()) {
				visible = true;
			}
			if (currentVisibility != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete visibilities and invalidates the menu once if any
	 * changed. The framework then calls onPrepareOptionsMenu, which sets them again under its own
	 * rules.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// The download and cancel items apply only to a remote item that is not yet cached, the
			// delete item only to a cached one. Any other case hides all three.
			final boolean showForCurrent =
					item != null && item.isRemote() && !audioCacheService.hasFile(fileUri);

			if (downloadItem != null) {
				final boolean visibility = downloadItem.isVisible();
				boolean newVisibility = false;
				if (showForCurrent && canDownload(fileUri)) {
					newVisibility = true;
				}
				if (visibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visibility = cancelDownloadItem.isVisible();
				boolean newVisibility = false;
				// Here only an active download shows cancel; onPrepareOptionsMenu also shows it
				// for a queued file.
				if (showForCurrent && isDownloading(fileUri)) {
					newVisibility = true;
				}
				if (visibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean visibility = deleteItem.isVisible();
				boolean newVisibility = false;
				if (item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFileUri())) {
					newVisibility = true;
				}
				if (visibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
		} else {
			// Without a bound cache or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}

	}

	/**
	 * Null or empty URIs are never current, even when no track is shown and getCurrentFileUri
	 * returns an empty string.
	 */
	private boolean isCurrentFile(String fileUri) {
		boolean isCurrentFile = false;
		if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
			isCurrentFile = true;
		}
		return isCurrentFile;
	}

	/**
	 * Compares the shown index with the playlist's own current index, without checking that the
	 * player holds this playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns 0 when the layout has no seek bar, so 0 is then sent as the start position.
	 */
	private int getSeekProgress() {
		int progress = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Starts the shown item by one of three paths. Local files and content URIs go straight to the
	 * player. Remote items that are not live streams go through the cache: cached files play, and
	 * uncached files stream in STREAM mode or are downloaded in any other mode.
	 */
	private void playEpisode(PlayMode mode) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			// No playlist or invalid playlist index
			return;
		}
		
		// The player is given this playlist before any path is chosen.
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null) {
			return;
		}
		
		if(item.isFile() || item.isContent()) {
			// Play directly, without going through the cache
			Intent playIntent = new Intent("cloud.torviria.HajarBoussak.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			playIntent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
			// The seek bar position, in milliseconds, becomes both the start point sent to the
			// player and the cache's stored position, so playback begins where the bar shows.
			final int progress = getSeekProgress();
			playIntent.putExtra("cloud.torviria.HajarBoussak.extra.SEEK_TO", progress);
			
			if(audioCacheService != null) {
				audioCacheService.setPosition(item.file, progress);
			}

			updateStatusText(CacheStatus.PLAYING);

			startAndBindService(playIntent);
			
		} else if(!item.isLiveStream() && item.isRemote()) {
			if(audioCacheService != null) {
				if(audioCacheService.hasFile(item.file)) {
					// Already in the cache, play
					Intent playIntent = new Intent("cloud.torviria.HajarBoussak.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
					
					final int progress = getSeekProgress();
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.SEEK_TO", progress);
					
					audioCacheService.setPosition(item.file, progress);

					CacheStatus status;
					// If the player is already on this file and streaming, the label is STREAMING;
					// otherwise it is PLAYING, since the file is cached.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().file)
							&& audioService.isStreaming()) {
						status = CacheStatus.STREAMING;
					} else {
						status = CacheStatus.PLAYING;
					}
					updateStatusText(status);

					startAndBindService(playIntent);
				
				} else if(mode == PlayMode.STREAM) {
					// Stream from URI
					Intent playIntent = new Intent("cloud.torviria.HajarBoussak.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
					
					final int progress = getSeekProgress();
					playIntent.putExtra("cloud.torviria.HajarBoussak.extra.SEEK_TO", progress);
					
					audioCacheService.setPosition(item.file, progress);

					CacheStatus status;
					// This is the mirror case: PLAYING only if the player is on this file and
					// playing from the cache, otherwise STREAMING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().file)
							&& audioService.isPlayingCached()) {
						status = CacheStatus.PLAYING;
					} else {
						status = CacheStatus.STREAMING;
					}
					updateStatusText(status);

					startAndBindService(playIntent);
					
				} else {
					// Download
					if(canDownload(item.file)) {
						final String fileUri = item.file;
						if (fileUri != null && fileUri.length() > 0) {
							if (ConnectivityUtil.isStorageAvailable()) {
								final int progress = getSeekProgress();
								audioCacheService.setPosition(item.file, progress);

								final boolean started = audioCacheService.downloadIfNeeded(
										fileUri, true);
								if (!started) {
									Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				// Remote items cannot be played or downloaded without a bound cache service.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case CM_PLAY_ID:
			playEpisode(playMode);
			break;
			
		case CM_STREAM_ID:
			playEpisode(PlayMode.STREAM);
			break;
		
		// Downloads the file and then plays it through a pending intent. When the cache is
		// unbound, the same request is sent as a DOWNLOAD intent to the cache service.
		case CM_DOWNLOAD_AND_PLAY_ID:
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
		        	final int autoplayId = IdGenerator.nextId();
					PendingIntent playPendingIntent = Podcast26507.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, autoplayId);
		        	if(audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true, playPendingIntent);
					} else {
				        // Autoplay after download (using audio cache service)
						Intent downloadIntent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
				        downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", getCurrentFileUri());
				        downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", true);
			        	downloadIntent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY_INTENT", playPendingIntent);
				        startService(downloadIntent);
					}
					break;
				}
			}
			return true;
			
		case CM_DOWNLOAD_ID:
			if(audioCacheService != null) {
				audioCacheService.downloadIfNeeded(getCurrentFileUri(), false);
			} else {
		        // Download only (using audio cache service)
				Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
		        intent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", getCurrentFileUri());
		        intent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
		        startService(intent);
			}
			return true;
			
		case CM_CANCEL_DOWNLOAD_ID:
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
			
		case CM_REWIND_ID:
			// Rewinds the player's current track, which may differ from the shown one.
			// isPlaylistPlaying guarantees a bound player here. The seek bar resets only when that
			// track is the shown one.
			if(isPlaylistPlaying()) {
				audioService.seekTo(0);

				if(audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setPosition(currentItem.file, 0);
						}
					}
				}
				
				if (getSeekBar() != null && isServiceOnShownTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case CM_PAUSE_ID:
			if(isServiceOnShownTrack()) {
				pausePlayback();
			}
			return true;

		case CM_STOP_ID:
			// Stop is sent whenever the player holds this playlist, whichever track it is on.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("cloud.torviria.HajarBoussak.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;
			
		case CM_DELETE_ID:
			if(audioCacheService != null) {
				// The DELETED broadcast that follows drives the status text and the toast.
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Marks the file paused in the cache before sending PAUSE, and does nothing unless the player
	 * is on the shown track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSame(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}

				Intent pauseIntent = new Intent("cloud.torviria.HajarBoussak.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Only positive saved positions are applied; 0 or less leaves the seek bar as it is.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int savedPosition = audioCacheService.getPosition(fileUri);
			if (savedPosition > 0) {
				final SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(savedPosition);
					setCurrentTimeText(TimeFormat.formatMillis(savedPosition));
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows the track, reads the play mode, binds both services, registers
	 * the receivers and aligns the seek bar. The flags and null checks mean a second onStart
	 * without onStop neither binds nor registers twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast26507_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int pos = -1;
			// A restored or previously shown index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				pos = trackIndex;
				showTrack(pos);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					pos = intent.getIntExtra("TRACK_INDEX", -1);
					if (pos != -1) {
						showTrack(pos);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);

		// binding to the audio service
		if (!audioServiceConnected && !audioServiceBinding) {
			// The flag is set before binding, so onStop can unbind even if the connection has not
			// arrived yet.
			audioServiceBinding = true;
			Intent intent = new Intent("cloud.torviria.HajarBoussak.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("cloud.torviria.HajarBoussak.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// starting the cache service
		if (!cacheServiceConnected && !cacheBindingRequested) {
			cacheBindingRequested = true;
			Intent startIntent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this
			// activity unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(startIntent);
			
			// setup the connection with the cache service
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
			
		} else if(cacheServiceConnected && audioCacheService != null) {
			// When already connected, the cache files are reloaded instead of binding again.
			audioCacheService.switchToFile(OLD_AUDIO_CACHE_FILENAME);
			audioCacheService.requestLoad(AUDIO_CACHE_FILENAME);
		}

		// Receivers are created once per start and cleared in onStop. They are registered with the
		// local broadcast manager, so only broadcasts sent within this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.HajarBoussak.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.HajarBoussak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.HajarBoussak.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.HajarBoussak.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.HajarBoussak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.ReciterApp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ReciterApp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.ERROR");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.ReciterApp.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Acts only if the player is already bound; otherwise onServiceConnected calls it later.
		setupSeekBar();
	}

	private void resetProgress() {
		// getSeekBar refills the field, so seekBar is non-null inside this branch.
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Applies a player state received by broadcast. Playing refreshes the seek bar and shows the
	 * cache status, or PLAYING by default. Paused starts the blinking, and Stopped resets the
	 * position. Preparing shows buffering only for a remote file not in the cache and otherwise
	 * leaves the status.
	 */
	private void updatePlaybackState(PlaybackState state) {
		updatePlayPauseButtons(state == PlaybackState.Playing);

		CacheStatus lastStatus = CacheStatus.NONE;

		if (state == PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			lastStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);

		} else if (state == PlaybackState.Paused) {
			startBlinking();
			lastStatus = CacheStatus.PAUSED;

		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			lastStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);

		} else {
			if (state == PlaybackState.Preparing) {
				stopBlinking();

				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasFile(item.file)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		}

		updateStatusText(lastStatus);
	}

	/**
	 * Uses the same mapping as updatePlaybackState, but reads the state from the bound player;
	 * does nothing when unbound.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}

		boolean showPause = audioService.isPlaying();
		updatePlayPauseButtons(showPause);

		final PlaybackState state = audioService.getState();
		CacheStatus lastStatus = CacheStatus.NONE;

		if (state == PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			lastStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);

		} else if (state == PlaybackState.Paused) {
			startBlinking();
			lastStatus = CacheStatus.PAUSED;

		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			lastStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);

		} else if (state == PlaybackState.Preparing) {
			stopBlinking();

			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null) {
					// Remote audio that is not cached yet
					if(item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasFile(item.file)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		} else {
			// States other than the four handled leave the status text unchanged.
			return;
		}

		updateStatusText(lastStatus);
	}

	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and drops the view fields.
	 * Clearing seekBar also ends the progressUpdater loop at its next run.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Called before unbinding, while audioCacheService may still be set.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceConnected || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBindingRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindingRequested = false;
			audioCacheService = null;
		}
		
		// Stop listening for state messages from the audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for download progress from file downloader service
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Stop listening for download progress from cache service
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The lazy lookups fetch these views again on the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Keeps references to the items that updateMenuItems, updateGotoMenuItem and
	 * onPrepareOptionsMenu toggle later. The share item is removed unless sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			// Share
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current item shows when the player holds this playlist and the playlist has a
		// current index other than -1 and other than the shown one.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem
						.setVisible(isPlaylistPlaying
								&& currentTrackIndex != -1
								&& currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Follows the same rules as updateMenuItems, except that cancel also shows for a queued
		// file. All three items are hidden when downloads are disabled, the cache is unbound or no
		// playlist is loaded.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			final boolean showForCurrent =
					item != null && item.isRemote() && !audioCacheService.hasFile(fileUri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(showForCurrent && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showForCurrent
						&& isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote()
						&& audioCacheService.hasFile(getCurrentFileUri()));
			}

		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadIfNeeded(getCurrentFileUri(), false);
			} else {
				// Download only (using audio cache service)
				Intent intent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("cloud.torviria.ReciterApp.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("cloud.torviria.ReciterApp.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("cloud.torviria.ReciterApp.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;

		// Builds a text such as Title (Canada, Toronto, date) followed by the file URI. The
		// bracket lists the country, then the city, then the formatted date, each only if present;
		// an unparsable date is left out. With a playlist but no item, the name stays empty and
		// replaces the activity title.
		case R.id.share:
			// Start the share intent
			String name = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					name = currentItem.title;
					final String country = currentItem.country;
					final String city = currentItem.city;
					final String date = currentItem.date;

					boolean hasCountry = country != null && country.length() > 0;
					boolean hasCity = city != null && city.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if (hasCountry || hasCity || hasDate) {
						name += " (";

						if (hasCountry) {
							name += country;
							if (hasCity) {
								name += ", " + city;
							}
							if (hasDate) {
								final Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									name += ", "
											+ DateUtils.formatDateTime(this, parsedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasCity) {
							name += city;
							if (hasDate) {
								final Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									name += ", "
											+ DateUtils.formatDateTime(this, parsedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}

						// With only a date, the bracket holds just the formatted date and no
						// leading comma.
						if (hasDate && !hasCountry && !hasCity) {
							final Date parsedDate = DateParser.parse(date);
							if (parsedDate != null) {
								name += DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						name += ")";
					}
					name += " ";
					name += currentItem.file;
				}

				title = name;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;

		case R.id.rewind:
			// Behaves like the Rewind context item: it acts on the player's current track and
			// resets the bar only when that track is shown.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCacheService != null) {
					if (playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setPosition(currentItem.file, 0);
						}
					}
				}
				
				if (getSeekBar() != null && isServiceOnShownTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("cloud.torviria.HajarBoussak.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.preferences:
			// Start settings
			Intent settingsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(settingsIntent);
			return true;

		case R.id.goto_current_track:
			// Shows the player's current track of this playlist, or a toast when there is no
			// current index or no playlist.
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the time, status, track and date labels;
	 * applyTintColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Starting the service keeps it alive beyond the binding. A new bind is made only when not
	 * connected; otherwise the seek bar is refreshed from the player already bound.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * -1 derives the tint from the toolbar theme's text color, and keeps the previous tint when no
	 * theme is found. Any other value is used as given.
	 */
	private void applyTintColor(int tintColor) {
		if(tintColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				int textColor = ThemeUtils.getTextColor(this, themeResId);
				this.tintColor = ThemeUtils.adjustTint(textColor);
			}
		} else {
			this.tintColor = tintColor;
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if(textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if(textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if(textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * Refreshes the seek bar once a second from the player. It stops when the seek bar or the
	 * player is gone, and reposts only while playing, so a pause ends the loop until setupSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar == null || audioService == null) {
				return;
			}
			
			if(audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentTrack = false;
				if(playlist != null && playlist.isSame(audioService.getPlaylist())) {
					if(audioService.currentTrackIndex == trackIndex) {
						isCurrentTrack = true;
					}
				}
				// Positions of other tracks are not shown, but the loop keeps running while the
				// player plays.
				if(isCurrentTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

}
