package ma.omaisa.aghaniwidad;

/**
 * Receives the tags a StreamMetadataTask or AssetMetadataTask read, on the UI thread.
 */
public interface TrackInfoCallback {
    /** The tags, TrackInfo.empty() when the file has none, or null when it could not be read. */
    void onTrackInfo(TrackInfo info);
}
