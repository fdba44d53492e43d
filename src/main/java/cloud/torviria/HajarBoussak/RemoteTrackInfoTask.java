/*
 * Runs on TrackInfoTask's background thread. It fetches the status page on the same server as the
 * given stream address and parses the page's comma-separated line into a StationInfo. It returns a
 * Runnable that hands either the parsed info or the raw page to the StationInfoReceiver, always
 * with a null item. parse is static and needs no network.
 */
package cloud.torviria.HajarBoussak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast-style live stream's status page, /7.html on the stream's server, whose body
 * is "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final StationInfoReceiver receiver;

    public RemoteTrackInfoTask(StationInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Runnable fetch(String url) {
        String html = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server answers with the stream itself unless it is asked by a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are in milliseconds, 10 s each, so a silent server ends in the
            // bad-info callback.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The size check comes before each write, so the body stops growing once it
                // reaches 65536 bytes, at most one 4096-byte buffer past that.
                for (int n; (n = in.read(buffer)) != -1 && out.size() < 65536; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            // Parsing runs inside the try, so a malformed page's IllegalArgumentException or
            // NumberFormatException also ends in onBadStationInfoReceived.
            final StationInfo info = parse(html);
            return () -> receiver.onStationInfoReceived(null, info);
        } catch (IOException | RuntimeException e) {
            // Still "" when the connection or read failed, so the receiver then gets an empty
            // page.
            final String badHtml = html;
            return () -> receiver.onBadStationInfoReceived(null, badHtml);
        }
    }

    /** Throws on a page that holds no status line. */
    static StationInfo parse(String html) {
        // The tags are matched regardless of case, while the fields are cut from the original text
        // so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search for the closing tag starts at the opening tag.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("No body");
        }
        // The limit of 7 keeps any commas of the song title in the last field:
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Too few fields");
        }
        StationInfo info = new StationInfo();
        // A field that is not a whole number throws NumberFormatException.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
