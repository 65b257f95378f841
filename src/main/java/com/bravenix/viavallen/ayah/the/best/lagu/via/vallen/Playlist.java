package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with a cursor (the current index) and a play order: shuffle changes the
 * order that advance and previous follow, never which item an index names.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: a manual move never replays the track under repeat ONE_TRACK. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum LoadMode { AUTOMATIC }

    String playlistId;
    String playlistName;
    /** The asset folder of the playlist's tracks; it is the playlist's id. */
    String folder;
    String ownerClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Details of the playlist that an expansion carries over.
    String author;
    String description;
    String sourceUrl;
    String coverUrl;
    long lastModified;
    int mode;
    int flags;
    String extra;
    int maxEntries;
    String category;

    private final List<AudioItem> items;
    /** Item indices in play order while shuffled; null until the first shuffle. */
    private int[] order;
    private volatile int currentIndex = -1;

    Playlist(String playlistId, String playlistName, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.folder = playlistId;
        this.items = new ArrayList<AudioItem>(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the current track stays current. */
    void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        int[] newOrder = new int[indices.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indices.get(i);
        }
        order = newOrder;
    }

    /** The item index at a position of the play order. */
    private int orderAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order[position];
        }
        return position;
    }

    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (orderAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. At a track's end repeat ONE_TRACK keeps
     * it; past the last track it wraps only under ALL_TRACKS. Returns false when it did not move.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /** Moves the cursor back in the play order, wrapping to the last track only under ALL_TRACKS. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                position = 0;
            } else {
                position = items.size() - 1;
            }
        }
        currentIndex = orderAt(position);
        return true;
    }

    /** The same playlist: the same id, whatever its tracks. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
    }

    /** The very same object. */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.isSameTrack(getItem(orderAt(position)), other.getItem(other.orderAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Called before playlists are compared; the model keeps no shared state that needs preparing. */
    static void checkState() {
    }

    /** True when the arrays hold an entry of the expandable kind (a remote M3U or PLS list). */
    static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamKind.of(types[i]) == AudioItem.StreamKind.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Builds a screen's playlist: from its track arrays, or empty as the source of an expansion. */
    public static class PlaylistBuilder {
        String playlistId;
        String ownerClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistBuilder(Context context) {
        }

        /** Adds the tracks of the four arrays; an expandable entry needs PlaylistExpander. */
        PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.StreamKind kind = AudioItem.StreamKind.of(types[i]);
                if (kind != AudioItem.StreamKind.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                }
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(playlistId, null, items);
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns a screen's track arrays into a playlist, fetching each remote M3U or PLS list and adding
     * its entries in its place. Another thread may cancel it at any time.
     */
    public static class PlaylistExpander {
        String author;
        String description;
        String sourceUrl;
        String coverUrl;
        long lastModified;
        int mode;
        int flags;
        String extra;
        int maxEntries;
        String category;

        private final String playlistId;
        private final String playlistName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean pending;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamKind kind = AudioItem.StreamKind.of(types[i]);
                    if (kind == AudioItem.StreamKind.PLAYLIST) {
                        try {
                            addEntries(files[i], fetch(files[i]), titles[i], descriptions[i]);
                        } catch (IOException | RuntimeException e) {
                            // A list that can't be fetched adds no tracks. A cancel disconnects
                            // from another thread, which the connection may report either way.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                    }
                }
            } finally {
                running = false;
                pending = !cancelled;
            }
            return this;
        }

        /** Null when cancelled or when nothing could be found. */
        Playlist build() {
            pending = false;
            if (cancelled || items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, playlistName, items);
            playlist.author = author;
            playlist.description = description;
            playlist.sourceUrl = sourceUrl;
            playlist.coverUrl = coverUrl;
            playlist.lastModified = lastModified;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.extra = extra;
            playlist.maxEntries = maxEntries;
            playlist.category = category;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** Expanded but not yet built. */
        boolean isPending() {
            return pending;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection current = (HttpURLConnection) new URL(address).openConnection();
            connection = current;
            try {
                current.setConnectTimeout(15000);
                current.setReadTimeout(15000);
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + current.getResponseCode() + " for " + address);
                }
                return readText(current.getInputStream());
            } finally {
                connection = null;
                current.disconnect();
            }
        }

        /**
         * Adds the entries of an M3U or PLS list. An entry's length of -1 marks a live stream; an
         * entry without a title takes the list's title.
         */
        private void addEntries(String listUrl, String text, String title, String description) throws IOException {
            URL base = new URL(listUrl);
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            List<Boolean> live = new ArrayList<Boolean>();
            String pendingTitle = null;
            boolean pendingLive = false;
            for (String rawLine : text.split("\r?\n")) {
                String line = rawLine.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).trim().toLowerCase();
                    String value = line.substring(equals + 1).trim();
                    int number = entryNumber(key);
                    if (number < 1) {
                        continue;
                    }
                    while (uris.size() < number) {
                        uris.add(null);
                        titles.add(null);
                        live.add(false);
                    }
                    if (key.startsWith("file")) {
                        uris.set(number - 1, value);
                    } else if (key.startsWith("title")) {
                        titles.set(number - 1, value);
                    } else if (key.startsWith("length")) {
                        live.set(number - 1, value.equals("-1"));
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    pendingLive = length.trim().startsWith("-1");
                    pendingTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    uris.add(line);
                    titles.add(pendingTitle);
                    live.add(pendingLive);
                    pendingTitle = null;
                    pendingLive = false;
                }
            }
            for (int i = 0; i < uris.size(); i++) {
                if (uris.get(i) == null) {
                    continue;
                }
                String uri = new URL(base, uris.get(i)).toString();
                String entryTitle = TextUtils.isEmpty(titles.get(i)) ? title : titles.get(i);
                AudioItem.StreamKind kind = live.get(i) ? AudioItem.StreamKind.LIVE : AudioItem.StreamKind.REMOTE;
                items.add(new AudioItem(uri, entryTitle, description, kind));
            }
        }

        private static int entryNumber(String key) {
            int digits = key.length();
            while (digits > 0 && Character.isDigit(key.charAt(digits - 1))) {
                digits--;
            }
            return digits < key.length() ? Integer.parseInt(key.substring(digits)) : -1;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        /** When the file was last written, for the age check. */
        long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when it is no JSON. */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                lastModified = context.getFileStreamPath(filename).lastModified();
                json = new JSONObject(readText(in));
                finish(State.LOADED);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** The playlist that load read. */
        Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.StreamKind.valueOf(track.getString("stream")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
                loaded.ownerClassName = json.optString("owner", null);
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.sourceUrl = json.optString("sourceUrl", null);
                loaded.coverUrl = json.optString("coverUrl", null);
                loaded.lastModified = json.optLong("lastModified");
                loaded.mode = json.optInt("mode");
                loaded.flags = json.optInt("flags");
                loaded.extra = json.optString("extra", null);
                loaded.maxEntries = json.optInt("maxEntries");
                loaded.category = json.optString("category", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist", e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.playlistId);
                out.put("name", playlist.playlistName);
                out.put("owner", playlist.ownerClassName);
                out.put("loadMode", playlist.loadMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("sourceUrl", playlist.sourceUrl);
                out.put("coverUrl", playlist.coverUrl);
                out.put("lastModified", playlist.lastModified);
                out.put("mode", playlist.mode);
                out.put("flags", playlist.flags);
                out.put("extra", playlist.extra);
                out.put("maxEntries", playlist.maxEntries);
                out.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("stream", item.stream.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                finish(State.SAVED);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Playlist not saved", e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** A cancel from another thread is not overwritten. */
        private void finish(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }
    }

    static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }
}
