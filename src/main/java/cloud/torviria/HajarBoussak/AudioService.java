package cloud.torviria.HajarBoussak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it to read its state and
 * start it with the audio actions; its broadcasts tell them what it is doing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION = "cloud.torviria.HajarBoussak.audio.action.";
    private static final String EXTRA = "cloud.torviria.HajarBoussak.extra.";
    private static final String BROADCAST = "cloud.torviria.HajarBoussak.broadcast.";
    // The cache file that the screens switch the cache service to
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // The running instance, to which the PlaylistManager hands a playlist loaded for it
    private static AudioService instance;

    public int playerType;
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playingCached;
    private boolean playingRemote;
    // On by default: the episode screen plays cached files but never sets it
    private boolean cacheEnabled = true;
    // Where the player starts once prepared
    private int startPosition;
    // A PLAY naming a playlist not held here waits until the PlaylistManager has loaded it
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;

    /**
     * Broadcasts the position while playing. It starts when playback starts and stops on pause and
     * release.
     */
    private final PeriodicTask positionTask = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // The newest instance is the one onPlaylistLoaded hands playlists to.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it is still this instance, so a newer one is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an action does nothing. START_NOT_STICKY keeps a killed service from
        // being restarted.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Any start that carries PLAYER_TYPE replaces it, and other starts keep the last one.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // START has nothing to play
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            // STOP also ends the service, while PAUSE keeps it running.
            stopSelf();
        } else if (getPrevAction().equals(action) && playlist != null) {
            moveTo(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            moveTo(playlist.next(Playlist.NavigationReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // TRACK_INDEX defaults to the current track, so a PLAY without it resumes. SEEK_TO -1
        // means no seek.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The load is asked for only when a load intent comes with an id the held playlist lacks.
        // Otherwise PLAY works on the held playlist.
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            // Only the latest request is kept, so a second PLAY before loading ends replaces it.
            pendingSeek = seek;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request, and nothing plays.
                pendingPlaylistId = null;
            }
        } else if (index == currentTrackIndex && player != null) {
            // The same track goes on from where it is, or from SEEK_TO
            if (seek >= 0) {
                seekTo(seek);
            }
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
                positionTask.start();
            } else {
                // Going back to Preparing makes onPrepared start the player. A PAUSE during
                // preparation had set Paused.
                setState(PlaybackState.Preparing);
            }
        } else {
            // A negative seek becomes 0, which plays from the start.
            play(index, Math.max(seek, 0));
        }
    }

    // The PlaylistManager calls this from its worker thread
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, where every other state change of the service happens.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    // Nothing to do: the playlist from before expansion holds no tracks to play, and the screen
    // that asked for the expansion hands the expanded one over with setPlaylist.
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    private void playPending(Playlist loaded) {
        // A playlist loaded for an older or dropped request is ignored.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex, Math.max(pendingSeek, 0));
        }
    }

    // Plays the track at index from the start position, from the cache when it holds the file
    private void play(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // When the playlist has no item at index, the player is left as it was.
        if (item == null) {
            return;
        }
        // The track left while it plays is no longer playing or streaming; a paused one keeps PAUSED
        if (state == PlaybackState.Playing) {
            updateCacheStatus(PlaybackState.Stopped);
        }
        // releasePlayer clears playingCached and playingRemote, so below they are set afresh for
        // the new track.
        releasePlayer();
        selectTrack(index);
        startPosition = seek;
        String source = item.file;
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        // The cached file is used only when it is marked downloaded and still on disk. A deleted
        // file falls back to the item's own source.
        if (cacheEnabled && cache != null && cache.isDownloaded(item.file)
                && new File(cache.getFilePath(item.file)).exists()) {
            source = cache.getFilePath(item.file);
            playingCached = true;
        } else {
            // A track played from the cache never counts as streaming, even when its source is
            // remote.
            playingRemote = item.isRemote();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(this, Uri.parse(source));
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing is set before prepareAsync, so onPrepared finds it and starts playing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    // PREV and NEXT play the new track, or only select it when nothing is playing
    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        if (state == PlaybackState.Stopped) {
            selectTrack(index);
        } else {
            play(index, 0);
        }
    }

    // Makes index the current track of the service and the playlist, telling the screens
    private void selectTrack(int index) {
        // The playlist is told even when the index is unchanged, but the broadcasts go out only on
        // a change.
        playlist.setCurrentIndex(index);
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            send(intent);
            send(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void pause() {
        if (player == null) {
            return;
        }
        positionTask.stop();
        if (prepared) {
            player.pause();
            // positionTask has stopped, so the paused position is broadcast once here.
            broadcastPosition(player.getCurrentPosition());
        }
        // State becomes Paused even before preparation ends. onPrepared then seeks but does not
        // start.
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        String message = getString(R.string.error_playing_audio, getNowPlayingText());
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void releasePlayer() {
        positionTask.stop();
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even when there was no player.
        prepared = false;
        playingCached = false;
        playingRemote = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            // startPosition is in ms, and 0 skips the seek.
            mp.seekTo(startPosition);
        }
        // A PAUSE while preparing leaves the player paused at the start position
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
            positionTask.start();
        }
    }

    // The repeat mode decides: the same track, the next one, the first again or none
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.NavigationReason.TRACK_ENDED) : -1;
        // -1 from next, or no playlist at all, stops playback.
        if (next >= 0) {
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's state mirrors the service's. The cache status is updated before the
            // STATE_CHANGED broadcast goes out.
            playlist.state = newState;
        }
        updateCacheStatus(newState);
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    // Keeps the current track's cache status as the list's CacheSyncTask gives it, and the paused
    // position for a later resume; the cache service's status callback tells the screens
    private void updateCacheStatus(PlaybackState newState) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        String file = getCurrentItem().file;
        // Preparing leaves the cache status as it was. The empty item has no file and so no entry.
        if (cache == null || file == null || newState == PlaybackState.Preparing) {
            return;
        }
        if (newState == PlaybackState.Paused) {
            // The position is saved with PAUSED, so a later PLAY can resume from it.
            cache.setPositionWithStatus(file, getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
        } else if (newState == PlaybackState.Stopped) {
            cache.setStatus(file, CacheItem.CacheStatus.STOPPED);
        } else {
            // Playing gives STREAMING for a remote source not served from the cache, and PLAYING
            // otherwise.
            cache.setStatus(file, playingRemote ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        }
    }

    private void broadcastPosition(int position) {
        AudioItem item = getCurrentItem();
        // There is no broadcast without a current track.
        if (item.file != null) {
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "FILE", item.file);
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Another playlist ends what the player was doing with the old one
    public void setPlaylist(Playlist newPlaylist) {
        // isSame decides. The same playlist as a new object keeps the current track and playback.
        if (playlist != null && (newPlaylist == null || !newPlaylist.isSame(playlist))) {
            if (state != PlaybackState.Stopped) {
                stop();
            }
            // -1 means there is no current track.
            currentTrackIndex = -1;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.state = state;
            // The same playlist loaded again as another object takes the track the service is on
            if (currentTrackIndex != -1 && playlist.getCurrentIndex() == -1) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    // Nothing to switch on: a bound or started service already keeps playing
    public void setActive(boolean active) {
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // The empty item stands in when there is no current track
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        return playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item.title != null ? item.title : getString(R.string.no_track);
    }

    // -1 without a player; the start position until it is prepared
    public int getCurrentPosition() {
        if (player == null) {
            return -1;
        }
        return prepared ? player.getCurrentPosition() : startPosition;
    }

    public int getDuration() {
        // MediaPlayer gives -1 when the duration is not available, e.g. for a live stream. That
        // value, and any query before preparation, yields 0.
        return prepared ? Math.max(player.getDuration(), 0) : 0;
    }

    public void seekTo(int millis) {
        if (player == null) {
            return;
        }
        // Before preparation ends, the seek is kept as startPosition and applied in onPrepared.
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            startPosition = millis;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return playingRemote;
    }

    public boolean isPlayingCached() {
        return playingCached;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
