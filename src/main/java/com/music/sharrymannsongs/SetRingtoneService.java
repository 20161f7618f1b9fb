package com.music.sharrymannsongs;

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
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that sound type, registers the copy with the media store and sets it as the
 * default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.music.sharrymannsongs.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives -1. directoryFor maps it to null, which is reported as an unknown
        // type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        // These checks come before any file or network work, so bad input has no side effects.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.set_sound_error_no_item));
            return;
        }
        String directory = directoryFor(type);
        if (directory == null) {
            broadcastError(getString(R.string.set_sound_error_unknown_type, type));
            return;
        }

        Uri soundUri;
        try {
            // From Android 10 the file goes through the media store. Earlier versions write into
            // the public folder directly and then register the file.
            soundUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? store(item, folder, directory, type)
                    : register(copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory)),
                            item, type);
            // This runs only after the audio is stored, so a failed copy never changes the current
            // default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException e) {
            // This covers asset, network and media store write failures, including a uri with no
            // file name.
            broadcastError(getString(R.string.set_sound_error_copy_failed, detailOf(e)));
            return;
        } catch (RuntimeException e) {
            // e.g. a SecurityException without the permission to write settings
            broadcastError(getString(R.string.set_sound_error_not_set, detailOf(e)));
            return;
        }

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The uri is sent as a string. It is a content uri, or a file uri when registration
        // returned none.
        done.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The shared folder for a RingtoneManager sound type, null for an unknown type.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * From Android 10 the media store places shared files: a row named after the last segment of
     * the track's uri in the type's folder, replacing an older one there, takes the audio. The row
     * is deleted when the copy fails.
     */
    private Uri store(AudioItem item, String folder, String directory, int type) throws IOException {
        String name = nameOf(item);
        ContentValues values = valuesOf(name, item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The query below uses the same "folder/" form, so the two must stay identical or old rows
        // will not match.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentResolver resolver = getContentResolver();
        try (Cursor old = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {directory + "/", name}, null)) {
            // Every earlier row with this folder and name is removed, so repeated use of one track
            // leaves a single entry.
            while (old != null && old.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
            }
        }
        // The source is opened before inserting, so an unreachable track leaves no empty row.
        try (InputStream in = openTrack(item, folder)) {
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("No media store entry for " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException e) {
                // The old row is already gone, so after a failed copy neither row remains.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
    }

    /**
     * Before Android 10: copies the track's audio into the folder, named after the last segment of
     * its uri. A partial copy is deleted.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        String name = nameOf(item);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file with the same name is overwritten, because FileOutputStream truncates it.
        File file = new File(directory, name);
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            // The result of delete is ignored; the copy error is what gets reported.
            file.delete();
            throw e;
        }
        return file;
    }

    private static String nameOf(AudioItem item) throws FileNotFoundException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new FileNotFoundException(item.uri);
        }
        return name;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream. A count of 0 just loops again.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled track opens from assets/folder/uri, any other from its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" the path is "music/a.mp3". A null or empty
            // folder opens from the assets root.
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Non-HTTP urls, such as file:, skip the status check. For HTTP, any code other than 200
        // fails before reading.
        if (connection instanceof HttpURLConnection) {
            // getResponseCode connects, so the connect and read timeouts set above apply here.
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
        }
        return connection.getInputStream();
    }

    /**
     * Adds the file to the media store as a sound of the type, replacing an older row for the same
     * path. Returns its content uri, or the file's uri when the store gave none.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = valuesOf(file.getName(), item, type);
        values.put(MediaStore.MediaColumns.DATA, path);

        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row for the same path is deleted first, so the insert does not collide with or
        // duplicate it.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Title (the file name when the track has none), MIME type and sound type of a store row.
     */
    private static ContentValues valuesOf(String name, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title == null || item.title.length() == 0) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // Because type is always one of the three known types here, exactly one of these flags is
        // true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * The audio MIME type for a file name's extension.
     */
    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        // Locale.ROOT keeps lowercasing independent of the device language. For example,
        // "Song.MP3" gives "mp3", and "song" with no dot gives "".
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            default:
                // Unknown or missing extensions get the generic audio type.
                return "audio/*";
        }
    }

    private static String detailOf(Exception e) {
        // The message may be null, so the class name keeps the error text non-empty.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
