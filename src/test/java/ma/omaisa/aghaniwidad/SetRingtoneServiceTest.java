/*
 * Starts SetRingtoneService directly with a track and a ringtone type, then checks the action it
 * broadcasts back and what it leaves in the media store. With external storage mounted, a bundled
 * asset track becomes the default sound for each of the three types, each stored as a media row in
 * the matching standard folder. Storage that is not mounted, or a stream track, gets an ERROR
 * reply and no default ringtone.
 */
package ma.omaisa.aghaniwidad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's reply actions and its intent extras.
     */
    private static final String P = "ma.omaisa.aghaniwidad.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver in run once a reply is delivered on the main looper. Null means no
     * reply has arrived yet.
     */
    private String reply;

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem track = new AudioItem("Track 1", "Description 1", "audio549591_1.wav", AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each pass reuses the same asset track with the next type, and each must end up in its
        // own folder.
        for (int i = 0; i < 3; i++) {
            assertEquals(P + "RINGTONE_SET", run(track, types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH ends with a slash, so one is appended to the folder constant, for
                // example "Ringtones/".
                assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals("audio549591_1.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            }
            try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
                // The size of the stored copy, taken from available(), must equal the asset's size
                // as read from src/main/assets relative to the working directory.
                assertEquals(new File("src/main/assets/audio549591_1.wav").length(), copy.available());
            }
        }
    }

    @Test
    public void liveStreamOrMissingStorageIsRefused() throws Exception {
        AudioItem track = new AudioItem("Track 1", "Description 1", "audio549591_1.wav", AudioItem.TrackType.ASSET);
        // Storage is not mounted yet at this point, so even a bundled track is refused.
        assertEquals(P + "ERROR", run(track, RingtoneManager.TYPE_RINGTONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem live = new AudioItem("Live", "On air", "http://localhost:8000/stream", AudioItem.TrackType.STREAM);
        assertEquals(P + "ERROR", run(live, RingtoneManager.TYPE_RINGTONE));
        // Neither refused request may leave a default ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Runs the service as the system would and waits for its reply. */
    private String run(AudioItem item, int type) throws Exception {
        reply = null;
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply = intent.getAction();
            }
        };
        // Registered before the service starts, so a reply sent during startCommand is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", (String) null)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Flags 0 and start id 1 are what a first plain start from the system would pass.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper every
        // time because LocalBroadcastManager delivers to receivers there. If no reply comes, reply
        // stays null and the caller's assert fails.
        for (int i = 0; i < 500 && reply == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistered on every call, since the first test calls run three times and a leftover
        // receiver would keep writing reply.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return reply;
    }
}
