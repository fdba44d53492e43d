package cloud.torviria.HajarBoussak;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per episode URI, least recently used first. Past its capacity the
 * eldest entry is dropped and its downloaded file deleted. Methods are synchronized because the
 * loader and updater fill maps on worker threads; the callbacks are called outside the lock.
 */
public class AudioCacheMap {

    /** Stands for "no map"; compared by identity only. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder under the public podcasts directory that holds the downloaded files. */
    private static final String DIRECTORY_NAME = "HajarBoussak";
    private static final int FILE_VERSION = 1;

    public interface DeleteListener {
        void onDeleted(String fileUri, String path, boolean success);
    }

    public volatile CacheStatusListener.StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The map is access ordered (true), so every get or put moves the entry to the end and the
        // eldest is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 0, as in EMPTY, each entry is evicted right after it is added.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    // Runs under the lock from removeEldestEntry: deletes the dropped entry's file, if any.
    private void evict(String uri, CacheItem item) {
        // Only a downloaded entry with a file name has a file to delete. The listener hears the
        // path and whether delete succeeded.
        if (item.downloaded && item.filename.length() > 0) {
            String path = getDirectory() + "/" + item.filename;
            boolean success = new File(path).delete();
            // The volatile field is read once, so a listener cleared by another thread is not
            // called half-way.
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(uri, path, success);
        }
    }

    // The entry of uri, created when absent. Callers hold the lock.
    private CacheItem obtain(String uri) {
        // Because the map is access ordered, this get also makes the entry the most recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            // Adding an entry to a full map evicts the eldest one and may delete its file.
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status) {
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(uri, status);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, CacheItem.empty() when absent. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Creates the entry when absent; statusCallback hears of a change. */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        setPositionWithStatus(uri, null, status);
    }

    /** The saved position in ms, -1 when there is no entry. */
    public synchronized int getPosition(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.position : -1;
    }

    public synchronized void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    public void setPositionWithStatus(String uri, int position, CacheItem.CacheStatus status) {
        setPositionWithStatus(uri, Integer.valueOf(position), status);
    }

    private void setPositionWithStatus(String uri, Integer position, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (position != null)
                item.position = position;
            // The status is compared and set under the lock, but the callback runs after the lock
            // is released. A callback may then call back into this map.
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(uri, status);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    /**
     * A file name for uri that is safe on any file system: the SHA-1 of the URI in hex plus the
     * extension of the URI's last path segment, e.g. "3f1c…e9.mp3".
     */
    public String createFileName(String uri) {
        String path = uri;
        int end = path.length();
        // Query and fragment are cut off before the extension is taken, e.g. "a/b.mp3?x=1#t" gives
        // ".mp3". A '#' before the '?' ends the path there.
        int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = "";
        // Only 1 to 5 letters or digits count as an extension. "track.v2-final" or "x." get none,
        // and the name is the bare hash.
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            extension = segment.substring(dot).toLowerCase();
        // The hash covers the whole URI, query included, so URIs that differ only in their query
        // get different names.
        return sha1(uri) + extension;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must provide SHA-1 and UTF-8, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).filename = fileName;
    }

    /** Full path of the entry's file, "" when there is no entry or no file name. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.filename.length() == 0)
            return "";
        return getDirectory() + "/" + item.filename;
    }

    /** Where a download of uri is written before it is complete, "" like getFilePath. */
    public String getPartialPath(String uri) {
        String path = getFilePath(uri);
        // For example, ".../HajarBoussak/<hash>.mp3" becomes ".../HajarBoussak/<hash>.mp3.part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The cache folder: <public Podcasts directory>/HajarBoussak on the external storage. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
                + "/" + DIRECTORY_NAME;
    }

    /**
     * Adds the entries of other. Callers merge the map in use into a map just loaded, so for a
     * URI in both, other's entry is the newer one and replaces this one; only when other's entry
     * has no file name does it keep this entry's downloaded flag and file name.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken before this map is locked, so two maps are never locked at once,
        // even when two maps merge into each other.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // A newer entry without a file name keeps the older download, so a file on disk
                // stays known to the map.
                if (mine != null && theirs.filename.length() == 0) {
                    theirs.downloaded = mine.downloaded;
                    theirs.filename = mine.filename;
                }
                // put moves the URI to the end and can evict the eldest entry, deleting its file.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    // Copies of all entries, eldest first.
    private synchronized Map<String, CacheItem> snapshot() {
        // Iterating items and reading values does not reorder the access-ordered map.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /** Writes every entry, eldest first, so that read restores the order. Does not close out. */
    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        Map<String, CacheItem> entries = snapshot();
        // Layout: int version, int count, then for each entry a UTF uri, a boolean downloaded, a
        // UTF status name, a UTF filename and an int position. writeUTF throws for a string over
        // 65535 encoded bytes.
        data.writeInt(FILE_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.status.name());
            data.writeUTF(item.filename);
            data.writeInt(item.position);
        }
        // out is not closed here, so the flush pushes the buffered tail into it.
        data.flush();
    }

    /** Reads what write wrote into a new map without listeners. Does not close in. */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        // The buffer may read past the map's last byte, so in should not be read further
        // afterwards.
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Any other version fails the whole read rather than guessing at the layout.
        if (data.readInt() != FILE_VERSION)
            throw new IOException("Unknown audio cache file version");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        int count = data.readInt();
        // A negative count gives an empty map, and a truncated file gives an EOFException.
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.downloaded = data.readBoolean();
            String status = data.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                // a status this version does not know stays NONE
            }
            item.filename = data.readUTF();
            item.position = data.readInt();
            // Entries are put eldest first, so access order matches the writer's. Past capacity
            // the eldest are evicted and, with no listener, their files are deleted unreported.
            map.items.put(uri, item);
        }
        return map;
    }
}
