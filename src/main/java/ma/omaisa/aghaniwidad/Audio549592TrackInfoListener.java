package ma.omaisa.aghaniwidad;

/**
 * Forwards resolver updates to the activity. Only the status codes -3 and -1 update the stored
 * message. All other codes are ignored.
 */
final class Audio549592TrackInfoListener implements MetadataFetchTask.TrackListener {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592TrackInfoListener(Audio549592 audio549592, AudioItem audioitem) {
        activity = audio549592;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int j) {
        switch (j) {
            default:
                return;

            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_UNREACHABLE:
                activity.lastBadHtml = s;
                break;
        }
    }

    /**
     * The activity handles the resolved media together with the item it was requested for.
     */
    @Override
    public final void onResult(StreamStatus media) {
        activity.showTrackInfo(item, media);
    }
}
