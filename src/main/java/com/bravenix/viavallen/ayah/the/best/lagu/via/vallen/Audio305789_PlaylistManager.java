/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. onHandleIntent dispatches on the
 * action: a load reads a persisted playlist and rejects it if it is older than a maximum age, an
 * expand rebuilds the current playlist from four string-array resources and may then save it, and
 * a save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static helpers can query progress without the
 * service instance. The loaded or expanded result lives in a static field read through
 * getCurrentPlaylist. A cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queue, and flags the running store or expander.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving {@link #currentPlaylist the current playlist} off the
 * Main thread.
 */
public class Audio305789_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked in
     * onStartCommand, before the intent joins the worker queue.
     */
    final static String ACTION_LOAD =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.LOAD";
    final static String ACTION_EXPAND =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.EXPAND";
    final static String ACTION_SAVE =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.SAVE";
    final static String ACTION_CANCEL =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.CANCEL";
    /**
     * Extra keys read from incoming intents: the file name, the maximum age for a load, whether to
     * save after expanding, and the four string-array resource ids an expand needs.
     */
    private final static String EXTRA_FILENAME =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra keys added to outgoing broadcasts: the status name at the time of sending and the id
     * of the affected playlist.
     */
    private final static String EXTRA_STATUS =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Failures are reported with BROADCAST_ERROR through broadcastError, while a load that ends
     * without a playlist sends BROADCAST_PLAYLIST_NOT_LOADED instead.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_LOADED =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.ERROR";

    /** Name of the SharedPreferences file holding the last recorded status */
    private final static String PREFERENCES_NAME =
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager";

    /* Default amount of time before cached file on disk is considered obsolete */
    private final static long AGE_ONE_DAY = 1000L * 60L * 60L * 24L;

    /** Flag that any current background task notices and abandons its work if set */
    private volatile boolean cancelled;
    /** The current status of the Audio305789_PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current {@link Playlist} */
    private static Playlist currentPlaylist;
    /** Current {@link Playlist.PlaylistExpander} working on expanding a {@link Playlist} */
    private volatile Playlist.PlaylistExpander expander;
    /** Handles loading and saving of a persisted version of a {@link Playlist} */
    private volatile Playlist.PlaylistFile store;

    /**
     * IntentService needs a name for its worker thread; this no-argument constructor supplies it
     * so the framework can create the service.
     */
    public Audio305789_PlaylistManager () {
        super("Audio305789_PlaylistManager");
    }

    /**
     * Returns the playlist most recently loaded, expanded or set; it is null until one of those
     * happens, so callers should check before use.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Loads the persisted playlist and judges freshness from its last-modified time. Returns null
     * when the load is cancelled or fails, when the file is missing, or when the copy is stale;
     * the reason is left in status.
     */
    private Playlist loadPlaylist (final String filename, final long maxAge) {
        Playlist playlist = null;

        if ((store = new Playlist.PlaylistFile()) != null) {
            try {
                // Time is taken before loading, so a slow read does not add to the measured age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // A load that is cancelled or fails without throwing leaves status unchanged and
                // returns null.
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.lastModified;
                    // A maxAge of zero or less turns off the age check. With the default of
                    // 86,400,000 ms, a file written 90,000,000 ms ago gives STALE; a negative age,
                    // meaning a modification time ahead of the clock, is STALE too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status recorded by setStatus from SharedPreferences, so any context can ask
     * without holding the service. Returns UNKNOWN when nothing was stored; a stored name that
     * matches no PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
            status.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the next expand or save works on.
     */
    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file, then broadcasts BROADCAST_PLAYLIST_SAVED with the
     * file name. A null playlist, a null or empty name, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String filenameToSave) {
        if (playlist != null && filenameToSave != null && !"".equals(filenameToSave)) {
            setStatus(PlaylistStatus.SAVING);
            if ((store = new Playlist.PlaylistFile(playlist)) != null) {
                try {
                    store.save(this, filenameToSave);
                    // SAVED is recorded before broadcasting, so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
                    sendBroadcast(broadcastIntent);
                    // The early return keeps a successful save from reaching the error status and
                    // broadcast at the end.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    /**
     * Keeps status in the volatile field for this instance and in SharedPreferences for
     * readStatus. commit writes synchronously, so the stored value is current before any broadcast
     * that follows.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so the failure status must be set
     * before calling; file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errMsgIntent = new Intent();
        errMsgIntent.setAction(BROADCAST_ERROR);
        errMsgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errMsgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errMsgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errMsgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errMsgIntent);
    }

    /**
     * Helpers
     */

    static boolean isExpanding (final ContextWrapper cw) {
        // Like the other helpers, this reads the persisted status, so it reports the last recorded
        // step rather than asking the running service.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status says a load or an expand is in progress.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        // While status is SAVING the store is left alone so the write can finish; otherwise a
        // loading or saving store is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, if it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so loads, expands and saves never overlap
     * here; onStartCommand and onDestroy touch the shared fields from the main thread, which is
     * why they are volatile.
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load accepts files up to one day old.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_ONE_DAY);
                if (loadFilename != null && !"".equals(loadFilename)) {
                    Playlist playlist = loadPlaylist(loadFilename, maxAge);

                    // Cancellation is checked after the load returns, since a cancel can arrive
                    // through onStartCommand while the load runs; the expander is checked too
                    // because it may be left cancelled by an earlier expand.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedBroadcastIntent = new Intent();
                                loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before sending, so a receiver
                                // calling getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
                                loadedBroadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                                sendBroadcast(loadedBroadcastIntent);
                            }
                        } else {
                            final Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                            // from loadPlaylist, or still LOADING if the store ended failed
                            // without throwing.
                            notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected without touching the disk.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand works on the playlist already held in currentPlaylist, so a load or
                // setCurrentPlaylist must come first; otherwise it fails with ERROR_EXPANDING and
                // no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.playlistId;

                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist is
                    // still called and reports ERROR_SAVING; only an empty name turns saving off.
                    final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist shadowPlaylist;
                    // A cancel that arrived before the expand began is answered at once, without
                    // reading any resources.
                    if (cancelled) {
                        shadowPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander gets the original id and name and is kept in the field
                            // so onStartCommand and onDestroy can cancel it mid-expand.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesId);
                                final String[] titles = r.getStringArray(titlesId);
                                final String[] descs = r.getStringArray(descsId);
                                final String[] types = r.getStringArray(typesId);
                                // Carry the playlist's own details over to the expanded copy
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.coverUrl = playlist.coverUrl;
                                // The expander receives the four arrays and the copied details,
                                // not the playlist itself, and build produces the new playlist.
                                shadowPlaylist = expander.expand(files, titles, descs, types).build();
                            } else {
                                shadowPlaylist = null;
                            }
                        } else {
                            shadowPlaylist = null;
                        }
                    } else {
                        shadowPlaylist = null;
                    }
                    // A cancelled expander takes precedence, so whatever it built is discarded and
                    // currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (shadowPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (shadowPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, as with a load, and before saving, so the
                            // saved file matches what receivers see.
                            currentPlaylist = shadowPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, shadowPlaylist.playlistId);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save follows the EXPANDED broadcast on the same thread, so receivers
                        // get a separate SAVED or error broadcast for it.
                        if (save) {
                            savePlaylist(shadowPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // For cleanly responding to the cancel action, see - onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. A cancel
     * therefore acts at once: it sets the flag checked before an expand, marks the current store
     * and expander cancelled, and asks the service to stop. The intent is still passed to super,
     * so it is queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
