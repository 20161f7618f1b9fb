package com.music.sharrymannsongs;

import android.os.Environment;

/**
 * Where and whether audio files are cached.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isCachingEnabled() {
        return true;
    }

    /**
     * True when external storage is mounted for writing.
     */
    static boolean isCacheAvailable() {
        // A read-only mount reports a different state and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static String getCacheDir() {
        // The cache lives on external storage, so use it only after isCacheAvailable.
        return Environment.getExternalStorageDirectory() +
                "/Android/data/com.music.sharrymannsongs/files/audio_cache";
    }
}
