/*
 * Receives the outcome of a MetadataFetchTask for one audio item. A StreamStatus result is passed,
 * together with the item, to the owner's showTrackInfoAsync. A malformed or unreachable error
 * stores the failing URL in the owner's lastBadTrackInfoUrl.
 */
package ma.omaisa.aghaniwidad;

final class AudioResultListener implements MetadataFetchTask.TrackListener {
    final Audio549584 owner;
    final AudioItem item;

    AudioResultListener(Audio549584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only errors -3 and -1 keep the URL; other codes drop it.
        if (errorCode == MetadataFetchTask.ERROR_MALFORMED || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            this.owner.lastBadTrackInfoUrl = url;
        }
    }

    @Override
    public final void onResult(StreamStatus info) {
        this.owner.showTrackInfoAsync(this.item, info);
    }
}
