/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the DEFAULT category. Progress is kept in two
 * places: the status field, and the STATUS key in private shared preferences. The static getStatus
 * helpers read the preferences, so other components can query progress without binding. The
 * working playlist lives in the static currentPlaylist: LOAD and EXPAND replace it, EXPAND builds
 * from it and SAVE writes it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call.
 * A CANCEL intent is handled in onStartCommand on the main thread, through volatile fields that
 * the worker checks.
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

public class Audio230767_PlaylistManager extends IntentService

{
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist. Broadcasts carry only a
	 * filename or id, so receivers fetch the playlist object from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared in this class. Once true, it marks every later
	 * LOAD as cancelled and stops every later EXPAND before it starts, for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so that onStartCommand and onDestroy, which run on the main thread, can cancel the job
	 * the worker thread is running. The loader field below is reused for both loads and saves.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status;



	public Audio230767_PlaylistManager()
	{
		super("Audio230767_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled or failed, and passed the
	 * age check. Otherwise it returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING,
	 * or leaves status unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null)
		{
			try
			{
				// The time is taken before load runs, so the age is measured from when the load
				// began, not from when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// The file's age in ms. Example: saved 90,000,000 ms ago with the
					// default limit of 86,400,000 gives STALE.
					long age = now - loader.lastModified;
					// a positive max age rejects files that are older or dated in the future
					if(maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed status from shared preferences rather than the instance field, so it
	 * works from any context even when no service instance exists. With no STATUS key it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING before any file is
	 * touched. On success, PLAYLIST_SAVED carries the filename; an IOException falls through to
	 * the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status name held at the moment of the call, so callers set the error status first.
	 * The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked cancelled, except while status is
		// SAVING, when it is left alone.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		// LOAD sets status to LOADING, reads the file with a max age, then sends exactly one of
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or the ERROR broadcast.
		if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
			// Default max age is one day. Zero or a negative value disables the age check.
			long maxAge = intent.getLongExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a CANCEL that arrives during a load yields
			// CANCELLED_LOADING even if a playlist was read.
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent respIntent = new Intent();
					respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_LOADED");
					respIntent.addCategory("android.intent.category.DEFAULT");
					// The playlist is published before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist gets the new one.
					currentPlaylist = playlist;
					respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(respIntent);
				}
				return;
			} else
			{
				Intent respIntent = new Intent();
				respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				respIntent.addCategory("android.intent.category.DEFAULT");
				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, or LOADING when the loader reported failure without throwing.
				respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
				respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(respIntent);
		        return;
			}
		} else
		if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			if(source == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expanding so that cancel and error broadcasts can name the source
			// playlist.
			String playlistId = source.playlistId;
			int filesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
			// A null filename still sets saveAfterExpanding; savePlaylist then ends in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.playlistId);
				return;
			} else
			if(source != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.PlaylistExpander(source.playlistId, source.playlistName);
					if(expander != null)
					{
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						expander.author = source.author;
						expander.sourceUrl = source.sourceUrl;
						expander.description = source.description;
						expander.coverUrl = source.coverUrl;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, so a CANCEL during expansion discards the result even
			// if one was built.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if(expanded != null)
				{
					Intent respIntent = new Intent();
					respIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					respIntent.addCategory("android.intent.category.DEFAULT");
					// As with LOAD, the expanded playlist replaces currentPlaylist before
					// PLAYLIST_EXPANDED is sent.
					currentPlaylist = expanded;
					respIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
					sendBroadcast(respIntent);
				}
				// The save runs inside this same worker call after PLAYLIST_EXPANDED, so its own
				// SAVED or ERROR broadcast always follows the expanded one.
				if(saveAfterExpanding)
					savePlaylist(expanded, filename);
				return;
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else
		{
			if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever currentPlaylist holds at this point, which includes the
				// result of any earlier LOAD or EXPAND.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME"));
				return;
			}
			// cancelling is handled in onStartCommand
			if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.CANCEL".equals(action))
				return;
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// the worker is still busy. The CANCEL intent is still queued afterwards, and
		// onHandleIntent ignores it.
		if(intent != null && "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			// stopSelf requests the service's destruction, which runs onDestroy and its
			// cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
