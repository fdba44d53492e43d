package cloud.torviria.HajarBoussak;

/**
 * A source of cache statuses and positions (getPosition and getStatus come from CacheProvider).
 */
public interface CacheStatusListener extends CacheProvider {

    /** Told when the status of an entry changes; fileName is the entry's key (its URI). */
    interface StatusCallback {
        /**
         * fileName is the same kind of key that getPosition and getStatus take.
         */
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
