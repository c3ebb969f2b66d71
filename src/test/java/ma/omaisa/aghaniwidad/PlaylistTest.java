/*
 * Checks Playlist's movement and comparison rules. Every list is built from the same four bundled
 * resource arrays, so each holds 4 tracks, and lists differ only by the path given.
 */
package ma.omaisa.aghaniwidad;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The list rules the screens and the service move through. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list from the app's track file, title, description and type arrays. The path is
     * what tells lists apart in matches, as build("a") against build("b") shows below.
     */
    private static Playlist build(String path) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = path;
        return builder.fromResources(context, R.array.Audio549591_track_files, R.array.Audio549591_track_titles,
                R.array.Audio549591_track_descriptions, R.array.Audio549591_track_types).build();
    }

    @Test
    public void movesWrapAndShuffleVisitsEveryTrack() {
        Playlist list = build("a");
        assertEquals(4, list.size());
        // A fresh list's first advance lands on index 0. From 0, previous wraps to the last index,
        // 3, and from 3, advance wraps back to 0.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // An index past the end is not kept: the list then reports -1, getItem(4) is null, and
        // isCurrentIndex(-1) is still false.
        list.setCurrentIndex(4);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(4));
        assertFalse(list.isCurrentIndex(-1));

        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from index 2 with shuffle on, four advances visit four distinct indices and end
        // back on 2. So one round of the shuffled order covers every track exactly once.
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(list.getCurrentIndex());
        }
        assertEquals(4, seen.size());
        assertTrue(list.isCurrentIndex(2));
    }

    @Test
    public void comparesByIdTracksAndIdentity() {
        Playlist list = build("a");
        Playlist copy = build("a");
        AudioItem item = copy.getItem(1);
        // indexOf goes by identity, so an equal item taken from another list gives -1. indexOfUri
        // finds the same item at 1 by its url.
        assertEquals(-1, list.indexOf(item));
        assertEquals(1, list.indexOfUri(item.url));
        assertEquals(item.url, copy.getItemUri(1));
        assertTrue(list.matches(copy) && list.isEqual(copy));
        // Two lists built the same way match and are equal, yet hasSameOrder still returns false
        // for them.
        assertFalse(list.hasSameOrder(copy));
        assertFalse(list.matches(build("b")) || list.isEqual(null));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio549591_track_types, R.array.Audio549591_track_files));
    }
}
