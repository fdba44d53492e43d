/*
 * An IntentService that handles one request at a time on its worker thread. It reads the item,
 * asset folder and ringtone type from extras, copies the audio into the public directory for that
 * type, and replaces any media store row for the copy's path with a new row flagged by type. It
 * then makes that row the system default. The outcome goes out as a local broadcast, so only
 * receivers registered with LocalBroadcastManager hear it.
 */
package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an episode's audio as the phone's ringtone, notification or alarm sound: copies it into the
 * public folder of that kind, adds it to the media store and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra and result action name this service uses.
     */
    private static final String PREFIX = "cloud.torviria.HajarBoussak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        // Receivers whose filter lists CATEGORY_DEFAULT still match, because every category of an
        // intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones directory.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs' result is not checked; if the directory cannot be made, opening the output file
        // throws and the broadcast is ERROR.
        dir.mkdirs();
        // The copy is named after the last path segment of the episode's address, so setting the
        // same episode again overwrites the earlier copy.
        File out = new File(dir, Uri.parse(item.file).getLastPathSegment());
        // try-with-resources closes both streams even when the copy fails partway.
        try (InputStream in = open(item, folder); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
        }

        // The MIME type comes from the file name's extension; an unknown extension is stored as
        // audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(out.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before replaces its old entry
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{out.getAbsolutePath()});
        // insert returns null when no row was added, and that becomes an ERROR broadcast.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Not added to the media store: " + out);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The item's audio: an asset under folder, a remote file, a content: or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The checks run in this order, and any item that is not an asset, remote or content:
        // address is read as a local file.
        if (item.isAsset()) {
            // A null or empty folder looks the asset up at the assets root.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.file : item.file);
        }
        if (item.isRemote()) {
            return new URL(item.file).openStream();
        }
        if (item.isContent()) {
            return getContentResolver().openInputStream(Uri.parse(item.file));
        }
        return new FileInputStream(Uri.parse(item.file).getPath());
    }
}
