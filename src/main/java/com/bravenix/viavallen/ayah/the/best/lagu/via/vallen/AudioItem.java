/*
 * One playable track. Its uri, title, description and kind are fixed; its artist, album and year
 * tags are mutable and start empty. The kind decides how the player and the cache treat the track,
 * through isAsset, isCacheable and isRemote. Items are compared by uri and title only. They travel
 * as Parcelables, whose write and read sides must keep the same order of seven strings.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: one entry of a screen's four parallel arrays (file, title, description,
 * type). It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the type array by its lower-case name: "asset" (opened from the
     * APK's assets under the playlist's folder), "file" (a local file), "remote" (a file over
     * http/https), "live" (a live stream, never cached) and "playlist" (a remote M3U or PLS list that
     * PlaylistExpander turns into its tracks).
     */
    public enum StreamKind {
        ASSET, FILE, REMOTE, LIVE, PLAYLIST;

        static StreamKind of(String type) {
            // Surrounding whitespace and case are ignored, so " Remote " gives REMOTE; an unknown
            // name makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * A single shared instance with blank strings and the ASSET kind.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamKind.ASSET);

    final String uri;
    final String title;
    final String description;
    String artist = "";
    String album = "";
    String year = "";
    final StreamKind stream;

    AudioItem(String uri, String title, String description, StreamKind stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return stream == StreamKind.ASSET;
    }

    /** A remote file can be downloaded for offline use; a live stream can't. */
    boolean isCacheable() {
        // Only REMOTE qualifies; FILE, ASSET, LIVE and PLAYLIST all give false.
        return stream == StreamKind.REMOTE;
    }

    /** Remote tracks have an address worth sharing. */
    boolean isRemote() {
        // LIVE counts as remote along with REMOTE, so AudioService.isStreaming treats both as
        // streamed.
        return stream == StreamKind.REMOTE || stream == StreamKind.LIVE;
    }

    boolean isSameTrack(AudioItem other) {
        // Description and tags are ignored, and TextUtils.equals treats two null uris or two null
        // titles as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Two nulls, or one instance passed twice, are the same track; a null against a non-null
        // item is not.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind goes by name and is read back with valueOf, so the read side must take the
        // strings in this same order.
        out.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor sets only the final fields, so the tags are copied in afterwards.
            AudioItem item = new AudioItem(uri, title, description, StreamKind.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
