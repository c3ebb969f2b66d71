package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's and the system's part for a player screen opened from the home screen: every
 * track plays for a minute, the playback service is bound and runs what the screen starts, and
 * other started services run as the system would run them.
 */
final class PlayerHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller takes every AudioService start, so bound and started calls reach the same
     * instance.
     */
    final ServiceController<AudioService> audio;
    ActivityController<? extends Activity> screen;
    /** Every service start the app asked for. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    PlayerHost() {
        // Every source reports 60000 ms, which the "1:00" total relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService yields this one instance's binder, so the screen and the started
        // commands share it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(
                new Intent("ma.omaisa.aghaniwidad.audio.action.START", null, app, AudioService.class)));
    }

    /** Taps the screen's entry on the home screen and opens the screen it starts. */
    <T extends Activity> T open(Class<T> cls) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = home.findViewById(R.id.home_list);
        // The home rows follow the order of HomeActivity.SCREENS.
        int i = Arrays.asList(HomeActivity.SCREENS).indexOf(cls);
        entries.performItemClick(entries.getChildAt(i), i, i);
        // Built from the intent the home screen really started, so its extras reach the screen.
        screen = Robolectric.buildActivity(cls, shadowOf(home).getNextStartedActivity()).setup();
        run();
        return cls.cast(screen.get());
    }

    /** Runs posted work and the services the app started until nothing is left to do. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queued starts; starts made while handling one are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            // AudioService starts go to the bound instance, never to a new one.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                // As on a device, one instance of each service takes all its starts, so an
                // IntentService handles them one after the other on its one worker.
                ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    try {
                        // Built with the first intent it was started with.
                        service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Delivers what this start posted before the next started service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps the second row and checks that the service plays it and that the title, times and seek
     * bar follow; then pause, play, next, previous and a drag of the seek bar.
     */
    void playSecondTrackAndDriveTheControls() {
        rows().getChildAt(1).performClick();
        run();
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // Three seconds of looper time; progress is only required to reach 2000 ms.
        play(3);
        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        assertTrue(rows().getChildAt(1).isActivated());

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        tap(R.id.prev);
        // From Track 3, two steps back reach Track 1.
        tap(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        // A direct call with fromUser true, as a drag would make; 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    /** Lets playback time pass. */
    void play(int seconds) {
        // Advances the looper clock and runs everything due within it, such as progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The screen's rows, laid out on a phone-sized window. */
    ListView rows() {
        View root = screen.get().getWindow().getDecorView();
        // Measures and lays out at 480 by 800 so the list creates its rows; otherwise getChildAt
        // finds none.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The list is the first child of the recycler container.
        return (ListView) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0);
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void tap(int id) {
        screen.get().findViewById(id).performClick();
        run();
    }

    /** The options menu as the toolbar shows it, prepared as when the user opens it. */
    Menu menu() {
        Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
        // Lets the screen show or hide entries for its current state, as when the user opens the
        // menu.
        screen.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses a row and picks the entry with this title from the context menu that opens. */
    void contextMenu(int row, String entry) {
        pick(row, entry);
        run();
    }

    /** Picks the entry as contextMenu does, but leaves what that posts or starts waiting. */
    void pick(int row, String entry) {
        rows().getChildAt(row).performLongClick();
        // The context menu is the latest dialog, an AlertDialog with a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries match on their exact toString.
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(entry + " is not in the context menu");
    }

    /** Waits until the dialog that shows is one with the view of this id, and gives its content. */
    View dialog(int id) throws InterruptedException {
        // The dialog may be shown from posted work, so this waits rather than checking once.
        ManagerHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id).getRootView();
    }
}
