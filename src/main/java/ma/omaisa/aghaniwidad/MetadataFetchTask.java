package ma.omaisa.aghaniwidad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page its server publishes beside the stream; execute
 * it with the stream's URL. The page's body is one line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamStatus> {
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an error status, which may pass. */
    private static final int ERROR_STATUS = -2;
    /** The page is not a status line, so this stream has none. */
    static final int ERROR_MALFORMED = -3;

    /** Receives the status; it may be called off the UI thread. */
    public interface TrackListener {
        /** The status, or StreamStatus.empty() after onError. */
        void onResult(StreamStatus info);

        /** The lookup of url failed; ERROR_UNREACHABLE and ERROR_MALFORMED mean the URL is not worth asking again. */
        default void onError(String url, int code) {
        }

        default void onCancelled() {
        }
    }

    private final TrackListener listener;

    public MetadataFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        String url = urls[0];
        int code;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Such servers answer their pages only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StreamStatus info = parse(read(connection.getInputStream()));
                    if (info != null) {
                        return info;
                    }
                    code = ERROR_MALFORMED;
                }
                else {
                    // Any status other than 200.
                    code = ERROR_STATUS;
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            code = ERROR_UNREACHABLE;
        }
        // A cancelled lookup reports no error.
        if (!isCancelled()) {
            listener.onError(url, code);
        }
        // After onError, onResult still receives an empty status, so callers always get a non-null
        // result.
        return StreamStatus.empty();
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        listener.onResult(info);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /** The status in the page's text without its tags; null when that is not a status line. */
    private static StreamStatus parse(String page) {
        // The song title comes last and may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not a status line. With "12,1,40,100,9,128,Artist -
        // Song, Live" the title is "Artist - Song, Live".
        if (fields.length < 7) {
            return null;
        }
        StreamStatus info = new StreamStatus();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            // Any counter that is not an integer makes the page malformed, not just partly read.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
