package ma.omaisa.aghaniwidad;

/**
 * Forwards resolver updates to the activity. Only the status codes -3 and -1 update the stored
 * message. All other codes are ignored.
 */
final class Audio549592$16 implements MetadataFetchTask.TrackListener {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592$16(Audio549592 audio549592, AudioItem audioitem) {
        activity = audio549592;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int j) {
        switch (j) {
            default:
                return;

            case -3:
            case -1:
                activity.statusMessage = s;
                break;
        }
    }

    /**
     * The activity handles the resolved media together with the item it was requested for.
     */
    @Override
    public final void onResult(TrackInfo2 media) {
        activity.showTrackInfo(item, media);
    }
}
