package ma.omaisa.aghaniwidad;

final class Audio549588$16 implements MetadataFetchTask.TrackListener {
	final Audio549588 activity;
	final AudioItem item;

	Audio549588$16(Audio549588 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int reason) {
		// Only these two failure codes keep the returned HTML; other reasons leave lastBadHtml
		// unchanged.
		if (reason == -3
				|| reason == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackData) {
		activity.showTrackInfo(item, trackData);
	}
}
