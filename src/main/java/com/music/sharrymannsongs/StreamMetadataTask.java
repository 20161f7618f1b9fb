/*
 * Reads a track's title with MediaMetadataRetriever through the inherited titleInfo; any runtime
 * failure yields ShoutcastInfo.empty(), and the retriever goes to release on every path.
 */
package com.music.sharrymannsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title of a track from its uri, e.g. an http file.
 */
public class StreamMetadataTask extends AudioMetadataTask<String> {

    StreamMetadataTask(StreamInfoUpdateCallbackInterface callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; the overload with a header map is the one that takes remote
            // uris such as http.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return titleInfo(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
