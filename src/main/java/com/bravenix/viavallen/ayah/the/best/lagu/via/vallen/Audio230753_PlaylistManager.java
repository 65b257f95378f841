/*
 * Runs playlist load, expand and save requests on IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. The working playlist lives in a static
 * field: LOAD and EXPAND replace it on success, EXPAND reads it as input, and SAVE writes it out.
 * EXPAND and SAVE therefore need a playlist set first by LOAD or setCurrentPlaylist. Progress is
 * kept as an enum name in private SharedPreferences, which the static isLoading, isSaving and
 * isExpanding read from any context. CANCEL is acted on in onStartCommand on the main thread,
 * through volatile references to the running loader and expander.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230753_PlaylistManager extends IntentService {
    public Audio230753_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio230753_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * These read the persisted status rather than an instance field, so they work without a
     * running service; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper owner) {
        return (readStatus(owner) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is static, so it outlives each service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * through them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and it then stays true for this service instance, so any
     * LOAD or EXPAND that instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;


    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. With a
                // maxAge of one day and a file modified two days earlier, age exceeds maxAge, the
                // status becomes STALE and no playlist is returned. A negative age (a modification
                // time in the future) also counts as stale, and a maxAge of zero or less turns the
                // check off.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so the status stays LOADING and
                // null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets onDestroy and a CANCEL intent reach the file object that is doing
        // the save.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent respIntent = new Intent();
            respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
            respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(respIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // The status is kept both in the field, which broadcastError and onDestroy read, and in
        // shared preferences, which readStatus reads from other components. commit writes
        // synchronously, so a reader sees the new value once this returns.
        SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = owner.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager",
                Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. A stored string is the enum name written by setStatus, and
        // valueOf turns it back, throwing IllegalArgumentException if it names no constant.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }


    private void broadcastError(final String filename, final String playlistId) {
        Intent respIntent = new Intent();
        respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.ERROR");
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name tells the receiver which step failed; the filename and playlist
        // id are added only when known.
        respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(respIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; otherwise, if the loader is loading or saving, it
        // is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                // mark the loader as cancelled
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // CANCEL is handled here, on the main thread before queueing, so it reaches work already
        // running on the worker thread instead of waiting behind it. The intent is still passed to
        // super and later reaches the empty CANCEL branch of onHandleIntent.
        if (intent != null && "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the filename check so that readers see the request as
                // in progress.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
                // Without this extra, a saved playlist older than one day is treated as stale.
                final long maxAge = intent.getLongExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation by the CANCEL flag, by the loader, or by an expander left from an
                // earlier EXPAND on this instance wins over the load result.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            Intent respIntent = new Intent();
                            respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(respIntent);
                        }
                    } else {
                        // A null result leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or
                        // still at LOADING after a failed load, and that status is sent with the
                        // filename.
                        Intent respIntent = new Intent();
                        respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
                        respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(respIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids arrive as extras, each defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.playlistId;

                    final int filesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename with the flag set still
                    // reaches savePlaylist, which rejects it with ERROR_SAVING after the expansion
                    // has succeeded.
                    final boolean saveToFilename = ("".equals(playlistFilename) ? false :
                            intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    } else if (playlistToExpand != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name, and the lines
                            // below copy its mode, flags, lastModified and extra onto it before
                            // expand and build produce the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.playlistName);

                            if (expander != null) {

                                // A resource id with no string array, including the default 0,
                                // makes getStringArray throw Resources.NotFoundException, which is
                                // not caught here.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                expander.mode = playlistToExpand.mode;
                                expander.flags = playlistToExpand.flags;
                                expander.lastModified = playlistToExpand.lastModified;
                                expander.extra = playlistToExpand.extra;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result. Otherwise a built playlist
                    // replaces the current one before PLAYLIST_EXPANDED is sent, and the optional
                    // save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent respIntent = new Intent();
                            respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

                            sendBroadcast(respIntent);
                        }

                        if (saveToFilename) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the request fails with no playlist id in
                    // the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again and saves whichever playlist is current when this
                // intent is handled.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.CANCEL".equals(action)) {


            }
        }
    }
}
