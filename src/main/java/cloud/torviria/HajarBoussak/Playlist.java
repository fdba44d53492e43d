package cloud.torviria.HajarBoussak;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// The episodes of a screen and the one being played. Built by PlaylistBuilder, saved and loaded by
// PlaylistFile (the PlaylistManager does both on its worker thread).
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    // Only SEQUENTIAL is used by this app; order is never shuffled.
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistOrigin {MANUAL}

    /** Why next() is called: a user's request, or the end of the current track. */
    public enum NavigationReason {MANUAL, TRACK_ENDED}

    public String id;
    public String uri;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    /** Asset folder of the items that are assets. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the episode screen. */
    public String itemClass;
    public long createTime;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Not saved by PlaylistFile, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String ownerId = "";
    /**
     * -1 means no current item. It is not saved either, so a loaded playlist has none.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that file.read() loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // file.read() must have completed, otherwise loaded is null. The items list is shared with
        // the loaded playlist, not copied.
        Playlist p = file.loaded;
        id = p.id;
        uri = p.uri;
        name = p.name;
        title = p.title;
        author = p.author;
        description = p.description;
        artwork = p.artwork;
        origin = p.origin;
        folder = p.folder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        itemClass = p.itemClass;
        createTime = p.createTime;
        items = p.items;
        ownerId = p.ownerId;
    }

    /** This app keeps its playlist through the PlaylistManager: load the saved file, else expand and save. */
    public static boolean isExpandable(Context context) {
        return true;
    }

    public static void prepare() {
        // Nothing to set up: playlists hold plain values and compare field by field as they are.
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFile(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.file : null;
    }

    /**
     * Linear search where the first match wins. A null file matches an item whose file is null.
     */
    public int indexOf(String file) {
        for (int i = 0; i < items.size(); i++) {
            if (EqualsUtil.areEqual(items.get(i).file, file)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check, unlike moveTo. For an invalid index, getCurrentItem then returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves on and returns the new index, or -1 (index unchanged) past the end. A track that ended
     * is repeated under ONE_TRACK; ALL_TRACKS wraps to the first track.
     */
    public int next(NavigationReason reason) {
        // With 3 items and current 2: OFF gives 3, so -1 and current stays 2. ALL_TRACKS gives 0.
        // ONE_TRACK after TRACK_ENDED gives 2 again, but a MANUAL next under ONE_TRACK gives -1
        // like OFF. From -1 (none), next moves to 0.
        int index = reason == NavigationReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                ? currentIndex : currentIndex + 1;
        // On an empty list, 0 is still invalid, so -1 is returned.
        if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        return moveTo(index);
    }

    /** Moves back and returns the new index, or -1 (index unchanged) before the start; ALL_TRACKS wraps to the last. */
    public int previous() {
        // From -1 (none) this is -2, so -1 is returned unless ALL_TRACKS picks the last item.
        int index = currentIndex - 1;
        if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // On an empty list this is -1, still invalid.
            index = items.size() - 1;
        }
        return moveTo(index);
    }

    /**
     * A failed move leaves currentIndex as it was.
     */
    private int moveTo(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** The same playlist (same id), whatever its contents. */
    public boolean isSame(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && EqualsUtil.areEqual(id, other.id);
    }

    public static class PlaylistBuilder {

        public enum ExpandState {PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED}

        public String id;
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClass;
        public List<AudioItem> items;
        public long createTime;
        /**
         * volatile because cancel() may be called from another thread while addTracks checks the
         * state between items.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        public String title;
        public String author;
        public String description;
        public String artwork;

        /**
         * Leaves id and name null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes the items from the four track arrays, which must be of one length (else no items).
         * Stops, leaving the state CANCELLED, when cancel() is called meanwhile.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Once cancelled, a builder stays cancelled, and addTracks leaves items untouched.
            if (isCancelled()) {
                return this;
            }
            expandState = ExpandState.RUNNING;
            // Each call rebuilds the items from scratch.
            items = new ArrayList<>();
            // A null array or unequal lengths leave an empty list, and the state still becomes
            // EXPANDED.
            if (files != null && titles != null && descs != null && types != null
                    && files.length == titles.length && files.length == descs.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        // A cancel midway keeps the items made so far, and build() would still
                        // copy them.
                        return this;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.file = files[i];
                    item.title = titles[i];
                    item.description = descs[i];
                    // types[i] must be the name of a TrackType.
                    item.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            // Set even when the arrays did not match. PlaylistFile.write saves it as the
            // timestamp.
            createTime = System.currentTimeMillis();
            if (!isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            // The builder has no uri, folder or ownerId, so these stay null, null and "".
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.origin = origin;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.itemClass = itemClass;
            // A copy, so later changes to the builder's list do not reach the playlist.
            p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            p.createTime = createTime;
            p.title = title;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            return p;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }

    /** A playlist saved as JSON in the app's private files. */
    public static class PlaylistFile {

        public enum FileState {PENDING, RUNNING, FAILED, CANCELLED}

        /**
         * volatile because other threads may set CANCELLED while read runs. read checks it before
         * each item.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the saved playlist was made (its createTime), for the age check. */
        public long timestamp;
        private Playlist playlist;
        private Playlist loaded;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Needs the constructor that takes a playlist. On success the state stays RUNNING.
         * Failures set FAILED before rethrowing.
         */
        public void write(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            timestamp = playlist.createTime;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                // put with a null value removes the key, so null fields are simply absent. read()
                // turns an absent key back into null, even for the enums, which are then not their
                // defaults.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("uri", playlist.uri).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("origin", nameOf(playlist.origin))
                        .put("folder", playlist.folder).put("shuffleMode", nameOf(playlist.shuffleMode))
                        .put("repeatMode", nameOf(playlist.repeatMode)).put("itemClass", playlist.itemClass)
                        .put("createTime", playlist.createTime).put("ownerId", playlist.ownerId)
                        .put("items", array);
                // Without MODE_APPEND an existing file of that name is truncated.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** Throws FileNotFoundException when there is no file; returns early if cancelled. */
        public void read(Context context, String name) throws IOException {
            // A state set earlier (CANCELLED, FAILED) is kept. A cancelled read still reads the
            // bytes and returns at the first item, but with no items it loads the playlist anyway.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A FileNotFoundException here is thrown before the try, so the state stays RUNNING.
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.uri = json.optString("uri", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.origin = enumOf(PlaylistOrigin.class, json, "origin");
                p.folder = json.optString("folder", null);
                p.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
                p.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
                p.itemClass = json.optString("itemClass", null);
                // createTime, items and timestamp are required. Without them getLong or
                // getJSONArray throws JSONException, which ends as FAILED.
                p.createTime = json.getLong("createTime");
                p.ownerId = json.optString("ownerId", "");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Returns without setting loaded or timestamp.
                    if (isCancelled()) {
                        return;
                    }
                    p.items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                // Read only after all items, so a cancelled read leaves it unchanged.
                timestamp = json.getLong("timestamp");
                loaded = p;
            } catch (JSONException | IllegalArgumentException e) {
                // Not a playlist file, or a name that is no longer an enum constant
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) throws JSONException {
            // An unknown name throws IllegalArgumentException, which read() turns into an
            // IOException.
            return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
        }
    }
}
