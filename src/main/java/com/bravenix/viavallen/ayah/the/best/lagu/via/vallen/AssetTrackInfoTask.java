/*
 * Reads the tags of a track packed in the app's assets on a background thread. The result, or null
 * on failure, goes to the callback on the UI thread. Only the first descriptor passed to execute
 * is used.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags; execute with its AssetFileDescriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's slice of the APK file that
            // the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and on failure alike.
            TrackInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
