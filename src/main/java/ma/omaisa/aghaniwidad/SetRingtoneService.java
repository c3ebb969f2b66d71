package ma.omaisa.aghaniwidad;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that makes a track the default ringtone, notification or alarm sound:
 * it copies the track into the matching public folder, registers the copy with the media store
 * and replies RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private final static String PREFIX                 = "ma.omaisa.aghaniwidad.SetRingtoneService";
    private final static String EXTRA_AUDIO_ITEM       = PREFIX + ".AUDIO_ITEM";
    private final static String EXTRA_AUDIO_FOLDER     = PREFIX + ".AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE    = PREFIX + ".RINGTONE_TYPE";
    private final static String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    private final static String BROADCAST_ERROR        = PREFIX + ".ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. getPublicDirectory also sends any type it does not know
        // to the ringtones folder.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean ok = false;

        // Only a whole file can be copied: a live stream or a remote playlist is refused, as is a
        // device without mounted storage for the copy.
        if((item != null) && (item.isAsset() || item.isCacheable())
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // The default changes only after the copy is registered. A failed save throws
                // first and leaves the old default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, folder, type));
                ok = true;
            } catch(final IOException | RuntimeException e) {
                // The media store refuses with runtime exceptions; the screen still gets its reply.
                e.printStackTrace();
            }
        }

        // Every intent gets exactly one reply, either RINGTONE_SET or ERROR.
        final Intent reply = new Intent(ok ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT, as a filter matches only if it holds
        // every category of the intent.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track under its own file name into the public folder of its sound type and
     * returns its media store entry. An earlier copy of the same file there is replaced, so setting
     * a track twice does not list it twice.
     */
    private Uri saveTrack(final AudioItem item, final String folder, final int type) throws IOException {
        // The last segment of the URL, e.g. "songs/a.mp3" gives "a.mp3". A URL with no path gives
        // null.
        final String name = Uri.parse(item.url).getLastPathSegment();
        if(name == null) {
            throw new IOException("No file name in " + item.url);
        }
        final String directory = getPublicDirectory(type);
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        if(item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true for the known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the media store writes the file into the public folder itself.
            final String relativePath = directory + "/";
            // Old entries go before the insert, so the new entry takes the same name and folder.
            deleteEntries(resolver, contentUri, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { name, relativePath });
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // Pending keeps the entry hidden from other apps while its bytes are written. It is
            // cleared only after the copy succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(contentUri, values);
            if(uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try {
                copy(openTrack(item, folder), resolver.openOutputStream(uri));
            } catch(final IOException e) {
                // Drops the half-written pending entry so no empty track stays listed.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        final File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false for a folder that already exists, so isDirectory is tested first.
        if(!(directoryFile.isDirectory() || directoryFile.mkdirs())) {
            throw new IOException("Cannot create " + directoryFile);
        }
        final File file = new File(directoryFile, name);
        try {
            copy(openTrack(item, folder), new FileOutputStream(file));
        } catch(final IOException e) {
            // Removes the partial file so a broken copy is never registered.
            file.delete();
            throw e;
        }
        final String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Runs after the write, matching by path, so only entries for this same file are replaced.
        deleteEntries(resolver, contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        final Uri uri = resolver.insert(contentUri, values);
        if(uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    /** Opens a bundled track, under the playlist folder when one is set, or downloads a remote one. */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if(item.isAsset()) {
            // With folder "songs" and url "a.mp3" this opens "songs/a.mp3". A null or "" folder
            // opens the url as is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        final int code = connection.getResponseCode();
        // Any code but 200 is refused, so an error body is never saved as the track.
        if(code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /** Deletes the media store entries that match, one by one, as only existing ones may be deleted. */
    private static void deleteEntries(final ContentResolver resolver, final Uri contentUri, final String where,
            final String[] args) {
        final Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID }, where, args, null);
        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /** Copies in to out and closes both. */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm goes to the ringtones folder.
     */
    private static String getPublicDirectory(final int type) {
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
