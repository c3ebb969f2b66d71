package ma.omaisa.aghaniwidad;

/**
 * A live stream's status, as its server publishes it on the 7.html status page.
 */
public class StreamStatus {
    /**
     * Shared and compared with ==. Its fields are public and mutable, so writing to it would
     * change every "no status".
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    /** 0 while the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", so the getter returns "" until something assigns the field.
     */
    String songTitle = "";

    /** The song now on air; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "no status" value; callers test for it with ==. */
    public static StreamStatus empty() {
        return EMPTY;
    }
}
