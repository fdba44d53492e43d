/*
 * Abstract content provider base whose flag is held per thread, so threads never see each other's
 * value.
 */
package cloud.torviria.HajarBoussak;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    // Per-thread transaction flag
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
