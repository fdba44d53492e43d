package cloud.torviria.HajarBoussak;

/**
 * What the episode list asks of the audio cache for each row. CacheStatusListener extends it, so
 * AudioCacheService, a CacheStatusListener, is one too.
 */
public interface CacheProvider {

    /** The saved position of the entry in ms, -1 when there is none. */
    int getPosition(String fileName);

    /** The cache status of the entry, NONE when there is none. */
    CacheItem.CacheStatus getStatus(String fileName);
}
