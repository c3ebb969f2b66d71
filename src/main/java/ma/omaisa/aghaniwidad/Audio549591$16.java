package ma.omaisa.aghaniwidad;

final class Audio549591$16 implements MetadataFetchTask.TrackListener {
    final Audio549591 outer;
    final AudioItem item;

    Audio549591$16(final Audio549591 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String htmlData, int errorCode) {

        // Only codes -3 and -1 keep the received data
        if (errorCode != -3 && errorCode != -1) {
            return;
        }

        outer.lastHtml = htmlData;
    }

    @Override
    public final void onResult(TrackInfo2 trackData) {

        outer.showTrackInfo(item, trackData);
    }
}
