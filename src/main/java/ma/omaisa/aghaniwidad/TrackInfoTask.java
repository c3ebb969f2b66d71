package ma.omaisa.aghaniwidad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info lookups, so a screen keeps whichever one runs in one field and can
 * cancel it when the user closes the progress dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Reads the tags from a retriever whose data source is set; a file without any gives TrackInfo.empty(). */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Each tag is trimmed and a null one becomes "", so the concatenation is empty only when
        // all four are blank. A tag of only spaces counts as missing.
        if ((title + artist + album + year).isEmpty()) {
            return TrackInfo.empty();
        }
        return new TrackInfo(title, artist, album, year);
    }

    /**
     * Never throws: an IOException from release() is printed and swallowed, so callers can call
     * this from a finally block without masking another failure.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
