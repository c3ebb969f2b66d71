/*
 * Runnable that closes dialog 3, stops blinking and the refresh animation, then fills the
 * track-info fields from the AudioItem alone. Artist, album, year and shoutcast are set empty
 * before refreshing and showing dialog 2.
 */
package ma.omaisa.aghaniwidad;

final class Audio549588ShowTrackInfo implements Runnable {

	final Audio549588 activity;
	final AudioItem item;
	
	Audio549588ShowTrackInfo(Audio549588 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);			
	}

}
