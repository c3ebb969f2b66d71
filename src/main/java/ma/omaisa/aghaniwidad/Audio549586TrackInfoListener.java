/*
 * Forwards a metadata fetch result to owner.showTrackInfo together with the item. On error it
 * records the URL as lastBadTrackInfoUrl only for unreachable or malformed codes; other codes are
 * ignored.
 */
package ma.omaisa.aghaniwidad;

final class Audio549586TrackInfoListener implements MetadataFetchTask.TrackListener {
    final Audio549586 owner;
    final AudioItem item;

    Audio549586TrackInfoListener(final Audio549586 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        switch (statusCode) {
        case MetadataFetchTask.ERROR_UNREACHABLE:
        case MetadataFetchTask.ERROR_MALFORMED:
            owner.lastBadTrackInfoUrl = url;
        }

    }

    @Override
    public final void onResult(final StreamStatus info) {
        owner.showTrackInfo(item, info);
    }
}
