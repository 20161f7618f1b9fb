package com.music.sharrymannsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the app file named by the FILENAME extra, registers it with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.music.sharrymannsongs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.music.sharrymannsongs.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.music.sharrymannsongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR covers a missing or empty name as well as an unreadable or unparsable file.
        String outcome = "ERROR";
        if (name != null && name.length() > 0) {
            try {
                AudioCacheMap map = load(this, name);
                if (map == null) {
                    outcome = "FILE_NOT_FOUND";
                } else {
                    // Registered under the file name, the same key AudioCacheSaver and
                    // AudioCacheUpdater look it up by.
                    AudioCacheService.putCacheMap(name, map);
                    outcome = "LOADED";
                }
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // Sent for every non-null intent, as prefix plus outcome, e.g.
        // "com.music.sharrymannsongs.AudioCacheLoader.broadcast.LOADED".
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        // MERGE_AND_DELETE is only passed through for the receiver; absent means false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a map that {@link AudioCacheSaver} wrote. Returns null when there is no such file and
     * throws when it can't be read or parsed.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        File file = context.getFileStreamPath(name);
        // A missing file gives null, kept apart from an unreadable one, which throws.
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // AudioCacheSaver writes UTF-8. The current maximum is applied while reading, so a
            // file with more entries is trimmed as it loads.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")),
                    AudioCacheService.getMaxCacheSize());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
