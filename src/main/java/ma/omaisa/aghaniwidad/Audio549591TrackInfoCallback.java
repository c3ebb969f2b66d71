/*
 * Handles the result of a track-info request for one audio item. It closes dialog 3, fills the
 * activity's track fields, refreshes them and shows dialog 2.
 */
package ma.omaisa.aghaniwidad;

final class Audio549591TrackInfoCallback implements TrackInfoCallback {
    final Audio549591 outer;
    final AudioItem item;

    Audio549591TrackInfoCallback(final Audio549591 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        outer.stopBlinking();

        outer.trackTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year left as empty
        // strings.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.refreshTrackInfo();

        outer.showingTrackInfo = true;
        outer.stopRefreshAnimation();

        outer.showDialog(2);
    }
}
