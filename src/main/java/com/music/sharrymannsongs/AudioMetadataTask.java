package com.music.sharrymannsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that load a track's info in the background and hand it to a callback on the
 * main thread. A cancelled task never calls back (AsyncTask then runs onCancelled instead).
 *
 * @param <P> what the task reads the info from
 */
public abstract class AudioMetadataTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    /**
     * Receives the loaded info; {@link ShoutcastInfo#empty()} when none could be had.
     */
    interface StreamInfoUpdateCallbackInterface {
        void updateUi(ShoutcastInfo info);
    }

    private final StreamInfoUpdateCallbackInterface callback;

    AudioMetadataTask(StreamInfoUpdateCallbackInterface callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // AsyncTask runs this on the main thread, so the callback may touch views.
        callback.updateUi(info);
    }

    /**
     * The title the retriever found, in an info whose other fields are 0;
     * {@link ShoutcastInfo#empty()} when it found none.
     */
    static ShoutcastInfo titleInfo(MediaMetadataRetriever retriever) {
        ShoutcastInfo info = new ShoutcastInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A retriever with no title gives the shared empty info rather than an info with a blank
        // title, so callers can tell the two cases apart.
        return info.getTitle().isEmpty() ? ShoutcastInfo.empty() : info;
    }

    /**
     * Releases the retriever, ignoring a failure to do so.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch covers the checked IOException that release can declare and any runtime
            // failure; neither leaves anything to clean up.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
