package com.music.sharrymannsongs;

/**
 * Told by an {@link AudioCacheMap} when the state of one of its items changes.
 */
public interface StatusCallback {
    /**
     * Called with the key of the item whose state changed and the state it has just entered.
     */
    void onStatusChanged(String cacheKey, CacheItem.CacheState status);
}
