/*
 * Receives metadata-fetch results for one audio item: results go to the activity's showTrackInfo,
 * and some failures record the URL.
 */
package ma.omaisa.aghaniwidad;

final class Audio549591TrackInfoListener implements MetadataFetchTask.TrackListener {
    final Audio549591 outer;
    final AudioItem item;

    Audio549591TrackInfoListener(final Audio549591 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {

        // Only codes -3 and -1 keep the stream's URL
        if (errorCode != MetadataFetchTask.ERROR_MALFORMED && errorCode != MetadataFetchTask.ERROR_UNREACHABLE) {
            return;
        }

        // Other error codes leave the previously stored URL in place.
        outer.lastBadTrackInfoUrl = url;
    }

    @Override
    public final void onResult(StreamStatus trackData) {

        outer.showTrackInfo(item, trackData);
    }
}
