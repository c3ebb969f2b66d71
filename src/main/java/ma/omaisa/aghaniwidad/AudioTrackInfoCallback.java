/*
 * Fills the owner's track info fields when a TrackInfo arrives and then opens the track info
 * dialog. The title and description always come from the item. The artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null.
 */
package ma.omaisa.aghaniwidad;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio549584 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio549584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio549584.GETTING_TRACK_INFO_DGLG);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This callback never supplies shoutcast text, so the field is always cleared here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        // Unlike the no-info path, the refresh animation is stopped only after the fields are
        // refreshed and the flag is set.
        this.owner.stopRefreshAnimation();
        this.owner.showDialog(Audio549584.TRACK_INFO_DGLG);
    }
}
