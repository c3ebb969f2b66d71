/*
 * Runs the shared player-screen jobs of ArrayPlayerScreenJobs against Audio549584 and its track
 * description array, and adds one case of its own. In that case the track info dialog is opened
 * for a live stream while port 8000 answers every request with 404. serveNoPages binds that port
 * itself and retries while the port is busy. The test stops the server in a finally block so that
 * later tests can bind the port again.
 */
package ma.omaisa.aghaniwidad;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of the Audio549584 player screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio549584Test extends ArrayPlayerScreenJobs<Audio549584> {
    public Audio549584Test() {
        super(Audio549584.class, R.array.Audio549584_track_descriptions);
    }

    /** Without a status page the lookup fails: no toast, but the dialog with the title and description. */
    @Test
    public void liveStreamWithoutStatusPageShowsOnlyItsTitle() throws Exception {
        host.open(Audio549584.class);
        // The server must be listening before the context menu asks for the stream's status.
        HttpServer empty = serveNoPages();
        View info;
        try {
            // Index 2 is the third row, which is why "Track 3" and "Description 3" are expected.
            host.contextMenu(2, "Track info");
            info = host.dialog(R.id.title_text);
        } finally {
            // A delay of 0 releases the port at once, even if exchanges are still open.
            empty.stop(0);
        }
        assertEquals("Track 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Description 3", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A failed status lookup leaves the status line hidden instead of showing it empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Holds port 8000, as the stand-in server does, with a server that answers 404 to all. */
    private static HttpServer serveNoPages() throws Exception {
        // Binding is retried every 200 ms for up to 60 seconds, because a server from an earlier
        // test may still hold the port; once the deadline passes the assertion fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
                server.createContext("/", exchange -> {
                    // A length of -1 sends the status with no body, so every path gets an empty
                    // 404.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                });
                server.start();
                return server;
            } catch (BindException busy) {
                assertTrue("port 8000 stays busy", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
    }
}
