/*
 * Shows the track info dialog for an item that has no fetched metadata. It closes the loading
 * dialog, stops the blinking and refresh animation, and takes the title and description from the
 * item. The artist, album, year and shoutcast fields become empty strings. It then refreshes the
 * owner's track info and opens the dialog.
 */
package ma.omaisa.aghaniwidad;

final class AudioNoInfoRunnable implements Runnable {
    final Audio549584 owner;
    final AudioItem item;

    AudioNoInfoRunnable(Audio549584 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog must be gone before the info dialog is shown.
        this.owner.removeDialog(Audio549584.GETTING_TRACK_INFO_DGLG);
        this.owner.stopBlinking();
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio549584.TRACK_INFO_DGLG);
    }
}
