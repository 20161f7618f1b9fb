package com.music.sharrymannsongs;

/**
 * One entry of an {@link AudioCacheMap}: whether the audio file is downloaded, where it is stored
 * and what the list shows for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * One instance stands for every missing entry, so a write to it would show up for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True once the file has been downloaded completely.
     */
    public boolean isCached;
    /**
     * A new entry starts as NONE and not cached.
     */
    public CacheState state = CacheState.NONE;
    /**
     * The file name in the cache directory, or null when none has been given yet.
     */
    public String fileName;
    public int itemId;
    /**
     * The position in milliseconds playback resumes from.
     */
    public int playPosition;

    /**
     * Returns the shared item that stands for a missing entry. Callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
