package ma.omaisa.aghaniwidad;

final class AudioNoInfoRunnable implements Runnable {
    final Audio549584 this$0;
    final AudioItem val$item;

    AudioNoInfoRunnable(Audio549584 owner, AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    /**
     * Opens the info dialog with only the item's title and description when no info could be
     * fetched.
     */
    @Override
    public final void run() {
        // Dialog 3 is the loading dialog and must be gone before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
