package com.music.sharrymannsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under the FILENAME extra to the app file of that name and
 * broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.music.sharrymannsongs.extra.FILENAME";
    private static final String BROADCAST = "com.music.sharrymannsongs.AudioCacheSaver.broadcast.";
    /**
     * Distinct from AudioCacheUpdater's 2, so both services can be in the foreground at once.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, so the foreground call comes soon after
        // the start.
        showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        boolean saved = false;
        // A name with no registered map ends as ERROR.
        if (map != null) {
            try {
                save(this, name, map);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        Intent result = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map as JSON to a temporary app file, then puts it in place of the named file, so
     * a failed save leaves the old file whole. Saves run one at a time.
     */
    static synchronized void save(Context context, String name, AudioCacheMap map) throws IOException {
        // E.g. "cache" is written to "cache.tmp" first. The class lock is shared with
        // AudioCacheUpdater's calls, so two saves never write the same temp file together.
        String temp = name + ".tmp";
        // MODE_PRIVATE overwrites any temp file left by an earlier failed save.
        try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Both files sit in the app's files directory, so the rename replaces the old map in one
        // step; on failure the temp file stays and the old map is untouched.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to replace " + name);
        }
    }

    /**
     * A service started with startForegroundService must enter the foreground; this does so with
     * a plain notification on the cache service's channel.
     */
    static void showForeground(Service service, int notificationId) {
        // Before Android O there is no such rule and no channels, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            service.startForeground(notificationId, notification);
        }
    }
}
