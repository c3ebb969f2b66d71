package ma.omaisa.aghaniwidad;

/**
 * The tags of an audio file; a missing tag is "".
 */
public class TrackInfo {
    /**
     * Shared by every empty() call so that == marks an untagged file; its fields are public, and
     * writing one would change the value for every caller.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared value of a file that carries no tags; callers test for it with ==. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
