/*
 * Holds the cache state of one audio entry: whether it is downloaded, its CacheStatus, its file
 * name and a saved playback position. Each CacheStatus constant carries a string resource id, and
 * getLabel turns it into display text through a Context. empty() gives a fresh entry with status
 * NONE, downloaded false and position 0, and copy() duplicates an entry field by field.
 */
package cloud.torviria.HajarBoussak;

import android.content.Context;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    /**
     * Each constant stores a string resource id, and the text is looked up only when getLabel is
     * called, so it follows that Context's resources.
     */
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** Name of the downloaded file inside AudioCacheMap.getDirectory(), "" when none. */
    public String filename = "";
    /** Saved position in ms. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing the copy's fields leaves this item untouched, because every field is a primitive,
     * an enum or an immutable String.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.filename = filename;
        item.position = position;
        return item;
    }
}
