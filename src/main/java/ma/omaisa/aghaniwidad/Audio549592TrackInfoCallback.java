package ma.omaisa.aghaniwidad;

/**
 * Fills the track fields when track info arrives and then shows dialog 2. A null info leaves
 * artist, album and year empty instead of null.
 */
final class Audio549592TrackInfoCallback implements TrackInfoCallback {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592TrackInfoCallback(Audio549592 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopBlinking();
        // The title and description always come from the item, never from the fetched info.
        activity.trackTitle = item.title;
        if (info != null) {
            // Fields are copied as they are; a null field inside a non-null info stays null.
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // This source gives no shoutcast text, so it is always cleared.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfo();
        // showingTrackInfo is set before stopRefreshAnimation and before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
