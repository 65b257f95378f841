/*
 * Tracks, per uri, where a downloaded audio file lives, its cache state, its progress and whether
 * it is complete. Entries keep insertion order through a LinkedHashMap. toJson, fromJson,
 * writeToParcel and CREATOR all walk that order with the same four fields, so a round trip either
 * way rebuilds the same map. State changes are the only updates reported to the listener, and the
 * listener itself is neither parcelled nor saved.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: an entry per uri. It travels to and from the saver and loader services as a
 * Parcelable and is stored by them as JSON.
 */
public class AudioCacheMap implements CacheRequest, Parcelable {

    /** Stands for "no map yet"; AudioCacheService replaces it with a fresh map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /** An entry is made by the first setState or setPath for its uri. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // An entry that exists but is not complete counts as not cached.
        return contains(uri) && items.get(uri).complete;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets CacheItem.empty() instead of null, so getState and getPath do not
        // check for null themselves.
        return contains(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getTempPath(String uri) {
        String path = getPath(uri);
        // The download goes to the final path plus ".part": for example ".../ff.mp3" gives
        // ".../ff.mp3.part". An empty path gives an empty temp path.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** On external storage, in the app's own folder there; found without a Context. */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bravenix.viavallen.ayah.the.best.lagu.via.vallen/cache/audio").getPath();
    }

    @Override
    public String createPath(String uri) {
        // The file name is the uri's hashCode in hex plus the extension MimeTypeMap finds in the
        // url. For example, a uri ending in "song.mp3" with hash 255 becomes "ff.mp3", and a
        // negative hash such as -1 gives "ffffffff". With no extension there is no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress and complete change only existing entries, and a call for an unknown uri is
        // ignored; setState and setPath create the entry instead.
        if (contains(uri)) {
            items.get(uri).progress = progress;
        }
    }

    @Override
    public void setProgress(String uri, int progress, CacheState state) {
        // Progress is set first, so an entry that does not exist yet gets no progress; setState
        // then creates it and notifies the listener.
        setProgress(uri, progress);
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheState state) {
        entry(uri).state = state;
        // The listener hears every state change, including the first one of a new entry; setPath
        // does not notify.
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean value) {
        if (contains(uri)) {
            items.get(uri).complete = value;
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // The state is stored by enum name and read back with valueOf, so renaming a
            // CacheState constant makes saved indexes unreadable.
            json.put(e.getKey(), new JSONObject().put("path", item.path).put("state", item.state.name())
                    .put("progress", item.progress).put("complete", item.complete));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // Every field is required: getString, getInt and getBoolean throw JSONException when
            // one is missing.
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.entry(uri);
            item.path = entry.getString("path");
            item.state = CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.complete = entry.getBoolean("complete");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first, and createFromParcel reads exactly that many five-field records in
        // this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue().path);
            out.writeString(e.getValue().state.name());
            out.writeInt(e.getValue().progress);
            // The boolean travels as an int, 1 for true and 0 for false.
            out.writeInt(e.getValue().complete ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size; a count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.complete = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
