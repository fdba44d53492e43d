package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    // 90000 -> "1:30", an hour or more -> "1:00:05"
    public static String formatMillis(int millis) {
        // Truncates: 1999 ms gives "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 only when hours are shown: 3605 s gives "1:00:05", 3599 s gives
        // "59:59".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // format takes the bytes so far as %1$s and the total as %2$s
    public static String formatByteProgress(Context context, long progress, long total, String format) {
        // Sizes follow the context's locale; format itself uses the default locale.
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    // Kilobytes, so that a ProgressBar's ints hold any file size with the ratio kept
    public static int toProgressValue(long bytes) {
        // Truncates (1023 bytes give 0); an int holds the result for files up to 2 TiB.
        return (int) (bytes / 1024);
    }
}
