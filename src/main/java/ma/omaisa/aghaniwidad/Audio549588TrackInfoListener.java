package ma.omaisa.aghaniwidad;

final class Audio549588TrackInfoListener implements MetadataFetchTask.TrackListener {
	final Audio549588 activity;
	final AudioItem item;

	Audio549588TrackInfoListener(Audio549588 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int reason) {
		// Only these two failure codes keep the stream's URL; other reasons leave lastBadTrackInfoUrl
		// unchanged.
		if (reason == MetadataFetchTask.ERROR_MALFORMED
				|| reason == MetadataFetchTask.ERROR_UNREACHABLE) {
			activity.lastBadTrackInfoUrl = url;
		}
	}

	@Override
	public final void onResult(StreamStatus trackData) {
		activity.showTrackInfo(item, trackData);
	}
}
