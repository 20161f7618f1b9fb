package com.music.sharrymannsongs;

/**
 * Marks an object that watches the audio cache on behalf of a screen.
 */
public interface CacheObserver {
}
