package ma.omaisa.aghaniwidad;

final class Audio549591ShowTrackInfo implements Runnable {
    final Audio549591 outer;
    final AudioItem item;

    Audio549591ShowTrackInfo(final Audio549591 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the null branch of Audio549591TrackInfoCallback, but the menu is refreshed before the
        // fields are set.
        outer.removeDialog(3);

        outer.stopBlinking();

        outer.stopRefreshAnimation();

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;

        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
