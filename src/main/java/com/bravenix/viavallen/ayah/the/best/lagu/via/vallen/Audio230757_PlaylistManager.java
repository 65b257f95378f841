/*
 * A background worker service that loads, expands and saves a playlist on its worker thread,
 * driven by LOAD, EXPAND and SAVE action intents, and reports each outcome as a broadcast. Results
 * live in a static current playlist that other components reach through getCurrentPlaylist and
 * setCurrentPlaylist; EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first.
 * After construction every status change goes through setStatus, which also persists it to private
 * preferences so the static isLoading, isSaving and isExpanding checks work from any context.
 * CANCEL is caught in onStartCommand on the main thread, where it flags and cancels running tasks
 * that the worker then observes.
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

public class Audio230757_PlaylistManager
	extends IntentService
{

	/**
	 * Static, so it outlives any one service instance; written by LOAD, EXPAND and
	 * setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read when building error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;

	public Audio230757_PlaylistManager()
	{
		super("Audio230757_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finished uncancelled, without failure, and passed the
	 * age check; otherwise null with status STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
	 * when the task was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// a max age of 0 or less accepts a stored playlist of any age
					long age = now - fileTask.lastModified;
					// With the one-day default of 86,400,000 ms, a file modified 25 hours earlier
					// gives age 90,000,000 and is STALE; a modification time later than now gives
					// a negative age and is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, giving UNKNOWN if none was ever stored; a
	 * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename; success sends PLAYLIST_SAVED and returns before that
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask == null)
			{
				return;
			}
			try
			{
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored value is in place before the caller's next
	 * broadcast and a receiver calling loadStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id extras are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		// EXPANDING also counts as loading here and as saving in isSaving, since an expansion may
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A load is flagged cancelled on shutdown, but a task is left alone while status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving()))
		{
			fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// LOAD needs a non-empty filename; the result is an error broadcast on cancel,
			// PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED carrying the status explaining
			// why.
			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
				// Defaults to one day; 0 or less turns the age check off.
				long maxAge = intent.getLongExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The fields survive between intents handled by the same instance, so a
					// cancelled expandTask left from an earlier EXPAND also makes this load report
					// CANCELLED_LOADING.
					if (cancelled || fileTask != null && fileTask.isCancelled() ||
							expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent respIntent = new Intent();
							respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_LOADED");
							respIntent.addCategory("android.intent.category.DEFAULT");
							// Assigned before sending, so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(respIntent);
						}
					}
					else
					{
						Intent respIntent = new Intent();
						respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						respIntent.addCategory("android.intent.category.DEFAULT");
						respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
						respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(respIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null)
				{
					String playlistId = source.playlistId;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
					Playlist expanded;
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// cancelled is not reset anywhere in this class, so once CANCEL arrives, every
					// later EXPAND on this instance stops here.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.playlistId);
						expanded = null;
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes id and name at construction; author, description,
							// source URL and max entries are copied from the source playlist
							// below.
							expandTask = new Playlist.PlaylistExpander(source.playlistId, source.playlistName);
							if (expandTask != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.author = source.author;
								expandTask.description = source.description;
								expandTask.sourceUrl = source.sourceUrl;
								expandTask.maxEntries = source.maxEntries;
								expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}
					// Checked after expand returns because CANCEL on the main thread can cancel
					// the task while it runs.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							Intent respIntent = new Intent();
							respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							respIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the current one before the broadcast;
							// with saving requested the status then moves from EXPANDED to SAVING
							// and on to SAVED or ERROR_SAVING.
							currentPlaylist = expanded;
							respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
							sendBroadcast(respIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; a null current playlist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME"));
			}
			// CANCEL is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs immediately on the main thread, unlike queued intents, so it can reach tasks the
		// worker is still running.
		if (intent != null && "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
			{
				fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}

			stopSelf();
		}

		// CANCEL is still passed on and queued, where onHandleIntent matches no action and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
