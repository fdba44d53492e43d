package cloud.torviria.HajarBoussak;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Parses the dates found in podcast data: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT"),
// ISO 8601 ("2003-06-10T04:00:00Z"), "2003-06-10", or a bare year.
public final class DateParser {

    /**
     * Tried in order, and the first pattern that consumes the whole text wins.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** Returns null when the text matches none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // SimpleDateFormat's Z wants "+0000": rewrite ISO's "Z" and "+01:00" offsets
        if (s.indexOf('T') > 0) {
            s = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            // Locale.US lets EEE and MMM match English names whatever the device locale.
            // SimpleDateFormat is not thread-safe, so a new one per call keeps parse usable from
            // any thread.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient: "2003-02-30" is rejected instead of rolling over into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            // Without the index check, "yyyy" alone would accept "2003-06-10", stopping at index
            // 4.
            Date date = format.parse(s, position);
            // The whole text must match, not just a leading part of it
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
