/*
 * Handles SET_DOWNLOADED requests one at a time on the service's worker thread. It finds the named
 * cache map among those registered with AudioCacheService, or, when none is registered, loads it
 * from its app file or starts an empty one. It then marks the item downloaded under the file's
 * name, saves the map and broadcasts the outcome. Like AudioCacheSaver, it enters the foreground
 * when created.
 */
package com.music.sharrymannsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (SET_DOWNLOADED: the cache
 * named by AUDIO_CACHE_FILENAME, item KEY, file PATH), saves that cache and broadcasts SAVED or
 * ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.music.sharrymannsongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.music.sharrymannsongs.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_CACHE_NAME = "com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.music.sharrymannsongs.extra.KEY";
    private static final String EXTRA_PATH = "com.music.sharrymannsongs.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.music.sharrymannsongs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.music.sharrymannsongs.extra.AUTOPLAY_INTENT";
    /**
     * Differs from AudioCacheSaver's id of 1, which keeps the two services' foreground
     * notifications apart.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA_CACHE_NAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // A missing or empty cache name, key or path skips the update and broadcasts ERROR.
        if (isSet(cacheName) && isSet(key) && isSet(path)) {
            try {
                setDownloaded(cacheName, key, path);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        // The autoplay flag and intent are echoed back unchanged, whatever the outcome.
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        Intent result = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_CACHE_NAME, cacheName);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Marks the item downloaded in the named map, loading (or starting) and registering the map
     * when none is registered, then saves the map.
     */
    private void setDownloaded(String cacheName, String key, String path) throws IOException {
        // A registered map takes priority, so its unsaved changes are kept; the file is read only
        // when none is registered.
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
        if (map == null) {
            // Returns null when no file exists, which leads to a new empty map below; an
            // unreadable file throws, and the request ends as ERROR.
            map = AudioCacheLoader.load(this, cacheName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            // Registered so that later requests for this name reach the same instance.
            AudioCacheService.putCacheMap(cacheName, map);
        }
        // Only the file's name is kept; getFullPath joins it to the cache directory again.
        map.setFilename(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        // Written through a temporary file, so a failed save keeps the previous file.
        AudioCacheSaver.save(this, cacheName, map);
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }
}
