package ma.omaisa.aghaniwidad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a bundled file, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {
    /** The kinds an entry of a *_track_types array names. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a *_track_types entry such as "asset" or "stream"; an unknown one is a remote file. */
        public static TrackType parse(String value) {
            for (TrackType type : values()) {
                // Case and surrounding spaces are ignored, so " Stream " is STREAM; null matches
                // no name and parses as FILE.
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * EMPTY never matches anything, since isSameAs rejects it on either side.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    /** The stream or file URL and cache key; for a bundled file, its path inside Playlist.folder. */
    public String url;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /** A sentinel that is the same as no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote URL that others can open. */
    public boolean isRemote() {
        return type != TrackType.ASSET && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.FILE && isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Type and URL decide; title and other fields do not count. Two null URLs of one type
        // match.
        return other != null && this != EMPTY && other != EMPTY && type == other.type && TextUtils.equals(url, other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written last, so createFromParcel must read it last; the order here and there must stay
        // the same.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order; type is passed null and set once the last string is
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf needs the exact name that name() wrote.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
