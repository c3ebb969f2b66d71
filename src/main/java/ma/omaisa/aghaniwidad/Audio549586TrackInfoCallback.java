/*
 * Receives fetched track info and copies artist, album and year into the owner, with title and
 * description taken from the item. It then removes dialog 3, refreshes the view, sets
 * showingTrackInfo and shows dialog 2.
 */
package ma.omaisa.aghaniwidad;

final class Audio549586TrackInfoCallback implements TrackInfoCallback {
    final Audio549586 owner;
    final AudioItem item;

    Audio549586TrackInfoCallback(final Audio549586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;

        // A null result blanks these fields, so values left from a previous track are not shown.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        // The flag is set after refreshTrackInfo and before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.hideRefreshProgress();
        owner.showDialog(2);
    }
}
