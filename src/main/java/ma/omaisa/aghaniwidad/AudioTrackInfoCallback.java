package ma.omaisa.aghaniwidad;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio549584 this$0;
    final AudioItem val$item;

    AudioTrackInfoCallback(Audio549584 owner, AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        // The flag is set before showDialog, so the dialog is built seeing that track info is
        // showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.stopRefreshAnimation();
        this.this$0.showDialog(2);
    }
}
