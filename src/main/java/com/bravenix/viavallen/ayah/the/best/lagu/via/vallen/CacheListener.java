package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/** Told of every state change of a cache entry. */
public interface CacheListener {
    void onStateChanged(String uri, CacheItem.CacheState state);
}
