package ma.omaisa.aghaniwidad;

/**
 * Fallback that shows dialog 2 with only the title and description. Every other field is set to
 * empty.
 */
final class Audio549592ShowTrackInfo implements Runnable {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592ShowTrackInfo(Audio549592 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // Unlike the listener, this calls the method before the fields are filled in.
        activity.stopRefreshAnimation();
        activity.trackTitle = item.title;
        // Empty strings rather than null, matching what the callback stores when no info arrives.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Runs only after all six fields hold this item's values, and before dialog 2 appears.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
