package ma.omaisa.aghaniwidad;

/**
 * Receives fetch results for one audio item and hands them to the owning activity.
 */
final class AudioResultListener implements MetadataFetchTask.TrackListener {
    final Audio549584 this$0;
    final AudioItem val$item;

    AudioResultListener(Audio549584 owner, AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only errors -3 and -1 keep the bad HTML; other codes drop it.
        if (errorCode == MetadataFetchTask.ERROR_MALFORMED || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamStatus info) {
        this.this$0.showTrackInfoAsync(this.val$item, info);
    }
}
