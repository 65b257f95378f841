package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.CacheItem.CacheState;

/** The offline cache's index: which uris have an entry, their files and their download states. */
public interface CacheRequest {
    boolean contains(String uri);

    /** The entry's download is complete. */
    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheState getState(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    String getDirectory();

    /** A new file path in the cache directory for the uri. */
    String createPath(String uri);

    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheState state);

    void setState(String uri, CacheState state);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean value);

    void setListener(CacheListener listener);
}
