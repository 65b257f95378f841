/*
 * Wraps three tags read from a MediaMetadataRetriever that already has its data source set.
 * release ends the retriever's use and swallows the IOException its release method declares.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A file's tags; a tag the file lacks is null. */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so each field may be null on its own.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
