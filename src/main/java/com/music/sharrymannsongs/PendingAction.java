package com.music.sharrymannsongs;

/**
 * Marks a service that queues work and finishes it later, such as {@link AudioCacheService}.
 */
public interface PendingAction {
}
