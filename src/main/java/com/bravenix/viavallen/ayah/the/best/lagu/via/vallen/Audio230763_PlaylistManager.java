/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the default category. A CANCEL intent is acted on
 * at once in onStartCommand on the main thread, by marking the volatile storage and expander
 * objects that the worker is using. Each step's status goes through setStatus into a private
 * SharedPreferences file, so other components can poll it through readStatus, isLoading, isSaving
 * and isExpanding without binding to the service. A successful load or expand replaces the static
 * current playlist before its broadcast goes out, and SAVE writes whatever that static playlist
 * holds.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class runs in its own thread and manages loading / saving the playlist.
 * It merely stores a reference to the current playlist to be accessed by the UI
 * thread.
 * 
 * This way the UI is not blocked when the playlist needs to be loaded or saved.
 */
public class Audio230763_PlaylistManager extends IntentService {

  /**
   * Last status set by setStatus, mirrored in preferences; broadcastError reads it as the STATUS
   * extra, so setStatus must run before each error broadcast. It is volatile because onDestroy
   * reads it on the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * PlaylistFile of the most recent load or save, replaced at the start of each one; the main
   * thread may set its state to CANCELLED while the worker is still using it.
   */
  private volatile Playlist.PlaylistFile storage;
  /**
   * Set only by an EXPAND request and not cleared afterwards, so its cancelled state is also
   * checked by later LOAD requests.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and reset nowhere in this class, so once set it stays set for the life
   * of this service instance and makes each later LOAD and EXPAND report cancellation.
   */
  private volatile boolean cancelled;

  // Current playlist, shared with the rest of the app through the static
  // accessors below.
  private static Playlist currentPlaylist;

  /**
   * Called from the worker thread after a successful load or expand, before the matching broadcast
   * is sent.
   */
  static void setCurrentPlaylist(Playlist list) {
    currentPlaylist = list;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * The name passed to super names the IntentService worker thread.
   */
  public Audio230763_PlaylistManager() {
    super("Audio230763_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // An in-progress load is cancelled, but while status is SAVING the file is left alone so a
    // save in progress runs to the end.
    if (status != PlaylistStatus.SAVING && storage != null
        && (storage.isLoading() || storage.isSaving())) {
      storage.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * CANCEL must be handled here because onHandleIntent would only see it after the current request
   * finished; super still queues the intent, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.CANCEL"
            .equals(intent.getAction())) {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // A missing filename is not checked here; savePlaylist reports it as ERROR_SAVING.
      if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.SAVE"
          .equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.LOAD"
          .equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day. A value of zero or less turns off the age check.
        final long maxAgeInMillisecs =
            intent.getLongExtra(
                "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        // A null or empty filename fails at once with ERROR_LOADING, and no PlaylistFile is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist list = loadPlaylist(filename, maxAgeInMillisecs);
          
          // Broadcast an error if the operation has been cancelled (we might
          // still have a loaded playlist, but then we just don't broadcast
          // anything).
          if (cancelled || (storage != null && storage.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // Broadcast an error if the playlist could not be loaded
            if (list == null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent.putExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME",
                  filename);
              sendBroadcast(broadcastIntent);
            } else {
              // Broadcast the result if the playlist could be loaded
              if (list != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so receivers calling getCurrentPlaylist see the new list.
                setCurrentPlaylist(list);
                broadcastIntent.putExtra(
                    "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME",
                    filename);
                sendBroadcast(broadcastIntent);
              }
            }
          }
        }
      } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.EXPAND"
          .equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the whole request works on one playlist even if the static
        // field is replaced meanwhile.
        final Playlist plist = currentPlaylist;
        if (plist != null) {
          final String playlistId = plist.playlistId;
          final int filesResId = intent.getIntExtra(
              "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(
              "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId =
              intent.getIntExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId =
              intent.getIntExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(
              "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off; a null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent
              .getBooleanExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

          // If the operation was not cancelled and we have a playlist,
          // expand it.
          Playlist result = null;
          if (cancelled) {            
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plist.playlistId);
            return;
          } else if (plist != null) {
            // Callers must supply all four array resource ids; the default of 0 is not a valid id,
            // and getStringArray would throw Resources.NotFoundException, which is not caught
            // here.
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(plist.playlistId, plist.playlistName);
              if (expander != null) {
                final String[] filesResArray =
                    resources.getStringArray(filesResId);
                final String[] titlesResArray =
                    resources.getStringArray(titlesResId);
                final String[] descriptionsResArray =
                    resources.getStringArray(descriptionsResId);
                final String[] trackTypesResArray =
                    resources.getStringArray(trackTypesResId);
                final Playlist.PlaylistExpander currentExpander = expander;
                // Metadata is copied from the current playlist so the built result keeps it.
                currentExpander.lastModified = plist.lastModified;
                currentExpander.sourceUrl = plist.sourceUrl;
                currentExpander.author = plist.author;
                currentExpander.coverUrl = plist.coverUrl;
                result =
                    currentExpander.expand(filesResArray, titlesResArray,
                            descriptionsResArray, trackTypesResArray)
                        .build();
              }
            }
          }

          // Broadcast an error if the operation has been cancelled or the
          // playlist could not be expanded.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            // Broadcast the result if the playlist was expanded successfully
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(result);
              broadcastIntent.putExtra(
                  "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID",
                  result.playlistId);
              sendBroadcast(broadcastIntent);
            }
            // Save the playlist after expanding if that option was
            // specified and the playlist could be expanded
            if (saveAfterExpanding) {
              // savePlaylist sets SAVING and then SAVED or ERROR_SAVING and sends its own
              // broadcast, so after this the stored status is no longer EXPANDED.
              savePlaylist(result, filename);
            }
          }
        } else {
          // Nothing to expand without a current playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns the playlist only when it is read and fresh enough; otherwise it returns null and
   * leaves the reason in status. The timestamp is taken before load, so a file's age is measured
   * from the start of the request.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist result = null;
    storage = new Playlist.PlaylistFile();
    if (storage != null) {
      try {
        long currTimestamp = System.currentTimeMillis();
        storage.load(this, filename);
        // If load leaves storage cancelled or failed, nothing is read and the status stays LOADING. The
        // caller reports the cancellation.
        if (!storage.isCancelled() && !storage.hasFailed()) {
          // Consider the playlist as loaded if no maximum age is given or
          // the file has been modified less than the maximum age ago
          boolean isLoaded;
          // Example: with the default max age of 86,400,000 ms, a file modified 3,600,000 ms
          // earlier has fileAge 3,600,000 and counts as FRESH; a negative age, from a modification
          // time later than now, counts as STALE unless maxAge is zero or less.
          final long fileAge = currTimestamp - storage.lastModified;
          if (maxAgeInMillisecs <= 0 || (fileAge >= 0
              && fileAge <= maxAgeInMillisecs)) {
            isLoaded = true;
          } else {
            // Consider the playlist as stale when it is older than the
            // specified maximum age
            isLoaded = false;
          }
          if (isLoaded) {
            result = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // A missing playlist file is reported as NOT_FOUND
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException io) {
        // The stack trace is printed only for general I/O errors; a missing file is an expected
        // case and just sets NOT_FOUND.
        io.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * On success sends PLAYLIST_SAVED with the filename; every failure path ends in ERROR_SAVING and
   * an ERROR broadcast carrying the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      // Broadcast an error if the playlist and filename could not provided.
      // Under normal circumstances that should never happen.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field makes CANCEL and onDestroy act on this save's file.
      storage = new Playlist.PlaylistFile(playlist);
      if (storage == null) {
        return;
      } else {
        try {
          // An IOException here skips the success broadcast and falls through to the error path
          // below.
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(
              "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME",
              filename);
          sendBroadcast(broadcastIntent);
          // Returning here keeps the error path below from running after a successful save.
          return;
        } catch (IOException io) {
          // Broadcast an error if saving the playlist failed
          io.printStackTrace();
        }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, which is acceptable on the worker thread, and means a readStatus
   * call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", newStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the current status field, and filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
        "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(
        "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      broadcastIntent.putExtra(
          "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(
          "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * UNKNOWN is returned when nothing has been stored yet; valueOf would throw
   * IllegalArgumentException for a stored name that is not a constant, but only setStatus writes
   * this key.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(
        "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result =
          PlaylistStatus.valueOf(prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
   * true.
   */
  static boolean isLoading(ContextWrapper cw) {
    final PlaylistStatus currStatus = readStatus(cw);
    return currStatus == PlaylistStatus.LOADING ||
           currStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * LOADING is not included, so this is false while a load is running.
   */
  static boolean isSaving(ContextWrapper cw) {
    final PlaylistStatus currStatus = readStatus(cw);
    return currStatus == PlaylistStatus.SAVING ||
           currStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * True only between an EXPAND request starting and its final status being set.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
}
