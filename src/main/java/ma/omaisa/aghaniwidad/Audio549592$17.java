package ma.omaisa.aghaniwidad;

/**
 * Fills the track fields when track info arrives and then shows dialog 2. A null info leaves
 * artist, album and genre empty instead of null.
 */
final class Audio549592$17 implements TrackInfoListener {
    final Audio549592 activity;
    final AudioItem item;

    Audio549592$17(Audio549592 audio549592, AudioItem audioitem) {
        activity = audio549592;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio549592.access$5400(activity);
        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackFile = item.file;
        Audio549592.access$5100(activity);
        // The ready flag is set before the call that follows it and before the dialog is shown.
        activity.trackInfoReady = true;
        Audio549592.access$5600(activity);
        activity.showDialog(2);
    }
}
