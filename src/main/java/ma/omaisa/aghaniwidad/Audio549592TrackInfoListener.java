package ma.omaisa.aghaniwidad;

/**
 * Forwards the fetch task's results to the activity. Only the error codes -3 and -1 record the
 * URL as a failed one. All other codes are ignored.
 */
final class Audio549592TrackInfoListener implements MetadataFetchTask.TrackListener {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592TrackInfoListener(Audio549592 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;

            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                // Only the last failing URL is kept; a later failure overwrites it. Nothing here
                // removes dialog 3.
                activity.lastBadTrackInfoUrl = url;
                break;
        }
    }

    /**
     * The activity handles the stream's status together with the item it was requested for.
     */
    @Override
    public final void onResult(StreamStatus trackData) {
        // The status is passed on as received, without a check.
        activity.showTrackInfo(item, trackData);
    }
}
