/*
 * Reads the metadata of a bundled track in the background. The retriever reads only the asset's
 * own bytes inside its descriptor, and its result becomes the task's result. Any runtime failure
 * gives an empty info instead. The retriever is released and the descriptor closed on every path.
 */
package com.music.sharrymannsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled track from its asset descriptor, which it closes when done.
 */
public class AssetMetadataTask extends AudioMetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(StreamInfoUpdateCallbackInterface callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep reading within the asset's own byte range of the
            // descriptor's file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return titleInfo(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already unusable
            }
        }
    }
}
