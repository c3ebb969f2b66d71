/*
 * Renders one screen of the app without a device. It makes sure an HTTP server answers on port
 * 8000, launches the home screen, and can open another screen through PlayerHost. It then lays the
 * window out at 480 by 800, prints its visible texts and draws it to a PNG. A server is started
 * here only when nothing answers on the port, and only a server started here is destroyed at the
 * end.
 */
package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The start: launches the home screen as the launcher does, opens the screen named by
 * -Dscreen by tapping its entry, prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Process server = null;
        // The probe connection only tests the port; try-with-resources closes it at once.
        try (Socket probe = new Socket("localhost", 8000)) {
            // The stand-in HTTP server is already running.
        } catch (IOException notRunning) {
            // Serves stubs/server with python3's http.server and sends its output to
            // target/server.log. The one-second sleep gives it time to bind before any screen
            // fetches from it.
            server = new ProcessBuilder("python3", "-m", "http.server", "8000", "--directory", "stubs/server")
                    .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
            Thread.sleep(1000);
        }
        Activity activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The default is an empty string, which matches no class, so the home screen itself is
        // rendered.
        String screen = System.getProperty("screen", "");
        for (Class<?> cls : HomeActivity.SCREENS) {
            // Accepts either the fully qualified or the simple class name.
            if (!screen.isEmpty() && (cls.getName().equals(screen) || cls.getSimpleName().equals(screen))) {
                // The host binds the playback service, plays the tracks and runs started services.
                PlayerHost host = new PlayerHost();
                activity = host.open(cls.asSubclass(Activity.class));
                // A list that the screen's manager loads or expands comes from its worker thread.
                View rows = activity.findViewById(R.id.recycler);
                // Waits at most 100 rounds of 100 ms, ten seconds, and only while the recycler
                // view is a RecyclerView that still has no adapter. Any other view type skips the
                // wait.
                for (int i = 0; i < 100 && rows instanceof RecyclerView && ((RecyclerView) rows).getAdapter() == null; i++) {
                    Thread.sleep(100);
                    host.run();
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (server != null) {
            server.destroy();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped, together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. The rest print depth-first in child order, indented by two
        // spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
