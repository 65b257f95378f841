package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/** One entry of the offline cache. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        // what the screens mark the playing entry with
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    String path = "";
    int progress;
    /** The file holds the whole download. */
    boolean complete;

    static CacheItem empty() {
        return EMPTY;
    }
}
