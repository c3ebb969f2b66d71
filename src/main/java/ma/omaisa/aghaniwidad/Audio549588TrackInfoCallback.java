/*
 * Callback that copies an AudioItem's title and description into Audio549588's track-info fields.
 * Artist, album and year come from the TrackInfo, or are left empty when it is null, and shoutcast
 * is always cleared. It then refreshes, marks the info shown and replaces dialog 3 with dialog 2.
 */
package ma.omaisa.aghaniwidad;

final class Audio549588TrackInfoCallback implements TrackInfoCallback {

	final Audio549588 activity;
	final AudioItem item;
	
	Audio549588TrackInfoCallback(Audio549588 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		
		activity.stopRefreshAnimation();
	    activity.showDialog(2);
	}
	
}
