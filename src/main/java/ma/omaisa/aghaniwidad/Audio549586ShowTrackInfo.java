/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast text, then removes dialog 3, stops blinking and the refresh progress, refreshes the
 * view and shows dialog 2 with showingTrackInfo set.
 */
package ma.omaisa.aghaniwidad;

final class Audio549586ShowTrackInfo implements Runnable {
    final Audio549586 owner;
    final AudioItem item;

    Audio549586ShowTrackInfo(final Audio549586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
