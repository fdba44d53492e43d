/*
 * An immutable track of a playlist that travels three ways: as a Parcel, as JSON in the saved
 * playlist file, and by value through equals and hashCode. The file string alone decides where the
 * track comes from: isRemote, isFile and isContent test its prefix, and anything else non-null
 * counts as an asset name. isSameAs and areSame compare only file, which is what playback uses to
 * tell tracks apart, while equals compares every field.
 */
package cloud.torviria.HajarBoussak;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

// One episode of a playlist. Parcelable: kept in a Bundle and sent in Intents (CURRENT_ITEM).
public final class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public TrackType type = TrackType.AUDIO;

        public AudioItem build() {
            // Only file, title, description and type come from the builder; the other strings stay
            // null and duration is 0.
            return new AudioItem(file, title, description, null, null, null, null, 0, null, null, type);
        }
    }

    /**
     * Shared by every empty() call; its file is null, so all four is* checks return false for it.
     */
    private static final AudioItem EMPTY = new Builder().build();

    /** A remote address, a device path (file: or "/..."), a content: URI, or a name in the assets. */
    public final String file;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final String date;
    /** In seconds; 0 when unknown. */
    public final int duration;
    public final String country;
    public final String city;
    public final TrackType type;

    private AudioItem(String file, String title, String description, String album, String artist,
                      String year, String date, int duration, String country, String city, TrackType type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.date = date;
        this.duration = duration;
        this.country = country;
        this.city = city;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Only these two schemes count as remote.
        return file != null && (file.startsWith("http://") || file.startsWith("https://"));
    }

    public boolean isFile() {
        return file != null && (file.startsWith("file:") || file.startsWith("/"));
    }

    public boolean isContent() {
        return file != null && file.startsWith("content:");
    }

    /** A bare name of a file in the app's assets (under the playlist's folder). */
    public boolean isAsset() {
        // For example "ep1.mp3" is an asset, while a null file is none of the four kinds.
        return file != null && !isRemote() && !isFile() && !isContent();
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Same track: same file. */
    public boolean isSameAs(AudioItem other) {
        return other != null && EqualsUtil.areEqual(file, other.file);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same by identity; a null first item with a non-null second gives
        // false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return duration == other.duration && type == other.type
                && EqualsUtil.areEqual(file, other.file)
                && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description)
                && EqualsUtil.areEqual(album, other.album)
                && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(year, other.year)
                && EqualsUtil.areEqual(date, other.date)
                && EqualsUtil.areEqual(country, other.country)
                && EqualsUtil.areEqual(city, other.city);
    }

    @Override
    public int hashCode() {
        // The same fields as equals, with duration boxed, so equal items always hash alike.
        return Arrays.hashCode(new Object[]{file, title, description, album, artist, year, date,
                duration, country, city, type});
    }

    // JSON form, for the saved playlist file (Playlist.PlaylistFile)
    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value leaves the key out, and fromJson's optString defaults
        // turn an absent key back into null, so null fields survive the round trip.
        return new JSONObject().put("file", file).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("year", year).put("date", date)
                .put("duration", duration).put("country", country).put("city", city)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing duration reads as 0; a missing "type" throws JSONException and an unknown name
        // throws IllegalArgumentException from valueOf.
        return new AudioItem(json.optString("file", null), json.optString("title", null),
                json.optString("description", null), json.optString("album", null),
                json.optString("artist", null), json.optString("year", null),
                json.optString("date", null), json.optInt("duration"),
                json.optString("country", null), json.optString("city", null),
                TrackType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel field for field, or
        // every later field is read into the wrong place.
        out.writeString(file);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(country);
        out.writeString(city);
        // The type is stored by constant name here and in toJson, so renaming a TrackType constant
        // makes older saved playlists unreadable.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
