package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each status change is persisted so other components can poll it with getStatus.
 */
public class Audio230767_PlaylistManager extends IntentService

{
	/**
	 * Static so callers read results through getCurrentPlaylist. Replaced after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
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
	 * Returns null unless the file loads, is neither cancelled nor failed, and passes the age
	 * check. A cancelled or failed load leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long i)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null)
		{
			try
			{
				long l = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// l becomes the file's age in ms. Example: saved 90,000,000 ms ago with the
					// default limit of 86,400,000 gives STALE.
					l -= loader.lastModified;
					// a positive max age rejects files that are older or dated in the future
					if(i > 0L && (l < 0L || l > i))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException filenotfoundexception)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		// Same preference file and key as setStatus; change both together.
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager", 0);
		if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING without touching storage.
	 * Success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String s)
	{
		if(playlist == null || s == null || "".equals(s))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(s, null);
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
			loader.save(this, s);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", s);
			sendBroadcast(intent);
			return;
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	/**
	 * The field is set first, then committed synchronously, so the stored value is written before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager", 0);
		if(sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Reads the status field, so setStatus must run before broadcastError.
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
		// A running save is never cancelled here; only loads and expansions are stopped.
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
		String s1 = intent.getAction();
		if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.LOAD".equals(s1))
		{
			setStatus(PlaylistStatus.LOADING);
			String s2 = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
			// Default max age is 0x5265c00 ms, which is 86,400,000 ms or 24 hours. Zero or a
			// negative value disables the age check.
			long l = intent.getLongExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if(s2 == null || "".equals(s2))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s2, null);
				return;
			}
			Playlist playlist = loadPlaylist(s2, l);
			// Checked after loading, so a cancel that arrives mid-load reports CANCELLED_LOADING,
			// not STALE or NOT_FOUND.
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s2, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					// Published before the broadcast so receivers see the new playlist.
					currentPlaylist = playlist;
					intent1.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", s2);
					sendBroadcast(intent1);
				}
				return;
			} else
			{
				Intent intent1 = new Intent();
				intent1.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent1.addCategory("android.intent.category.DEFAULT");
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
				intent1.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS", status.name());
				intent1.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", s2);
				sendBroadcast(intent1);
		        return;
			}
		} else
		if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.EXPAND".equals(s1))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist1 = currentPlaylist;
			if(playlist1 == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String s4 = playlist1.playlistId;
			// The four array ids default to 0, which is not a valid resource id, so the caller
			// must supply all of them.
			int i = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", 0);
			int j = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", 0);
			int k = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int i1 = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String s5 = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME");
			boolean flag;
			Playlist playlist2;
			// A null filename still sets the flag; savePlaylist then ends in ERROR_SAVING.
			if(!"".equals(s5) && intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				flag = true;
			else
				flag = false;
			playlist2 = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist1.playlistId);
				return;
			} else
			if(playlist1 != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.PlaylistExpander(playlist1.playlistId, playlist1.playlistName);
					if(expander != null)
					{
						String as[] = resources.getStringArray(i);
						String as1[] = resources.getStringArray(j);
						String as2[] = resources.getStringArray(k);
						String as3[] = resources.getStringArray(i1);
						expander.author = playlist1.author;
						expander.sourceUrl = playlist1.sourceUrl;
						expander.description = playlist1.description;
						expander.coverUrl = playlist1.coverUrl;
						playlist2 = expander.expand(as, as1, as2, as3).build();
					}
				}
			}
			// Checked before publishing, so a cancelled expansion leaves currentPlaylist
			// unchanged.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, s4);
				return;
			}
			if(playlist2 != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if(playlist2 != null)
				{
					Intent intent2 = new Intent();
					intent2.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist2;
					intent2.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.PLAYLIST_ID", playlist2.playlistId);
					sendBroadcast(intent2);
				}
				// Saving starts after the EXPANDED broadcast, so receivers may see the status move
				// on to SAVING.
				if(flag)
					savePlaylist(playlist2, s5);
				return;
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, s4);
				return;
			}
		} else
		{
			if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.SAVE".equals(s1))
			{
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME"));
				return;
			}
			// cancelling is handled in onStartCommand
			if("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.CANCEL".equals(s1))
				return;
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the current job. The flags are set at once so running work can see them.
		if(intent != null && "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}
}
