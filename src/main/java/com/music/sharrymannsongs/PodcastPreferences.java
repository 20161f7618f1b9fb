package com.music.sharrymannsongs;

import android.content.Context;

/** Player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are streamed; there is no setting to change it. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so the result is always STREAM.
        return PlayerType.STREAM;
    }
}
