/*
 * Implementers get the result of a tag lookup once it has finished.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/** Gets a file's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
