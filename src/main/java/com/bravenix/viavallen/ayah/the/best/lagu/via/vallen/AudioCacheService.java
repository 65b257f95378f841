/*
 * Runs as a bound and started Android service that keeps a map of audio cache entries keyed by URI
 * and coordinates three helper services, FileDownloader, AudioCacheLoader and AudioCacheSaver, by
 * exchanging broadcasts with them. Reads and writes from clients are forwarded to the map, and
 * every state change in the map is re-sent as a STATUS_CHANGE broadcast and passed to an optional
 * listener. Downloads go out through download(), and the downloader's replies move entries through
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Whole maps are loaded and saved by file name, and
 * the loading, saving and pending names decide which replies count and what loads after a save.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheRequest by delegating to the current map, returning neutral defaults when no map
 * is held.
 */
public class AudioCacheService extends Service implements CacheRequest {

	/**
	 * Replaced wholesale when a load finishes and set to null in onDestroy, which is why every
	 * delegate below checks it for null.
	 */
	private CacheRequest cache = new AudioCacheMap();
	/**
	 * Outside observer, may be null; it is called after the STATUS_CHANGE broadcast for the same
	 * change has been sent.
	 */
	private CacheListener listener;

	/**
	 * Empty until a LOADED reply arrives; setCurrent uses it to choose between loading directly
	 * and saving first, and onDestroy saves under it.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the load in flight; loader replies carrying any other name are ignored, and
	 * loadCache will not start a second load for this name.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight; saver replies carrying any other name are ignored, and saveCache
	 * will not start a second save for this name.
	 */
	private String savingFileName;
	/**
	 * File to load once the current save ends, set by setCurrent and consumed by the saver
	 * receiver or by loadCache.
	 */
	private String pendingFileName = "";

	private boolean loading;
	private boolean saving;
	
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// A fresh map is made if none is held or the shared EMPTY instance is held, so the
		// listener attached next belongs to this service alone.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// The wrapper sends the broadcast before calling the outside listener; the loader receiver
		// attaches the same wrapper to any map it swaps in.
		cache.setListener(new CacheListener() {
			@Override
			public void onStateChanged(String uri, CacheState state) {
				broadcastStatus(uri, state);

				if (listener != null) listener.onStateChanged(uri, state);
			}
		});

		// Receivers are registered only while unset; onDestroy nulls them, so a re-created service
		// registers again.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.ERROR");
			// Every category on an intent must appear in the filter for it to match, so this lets
			// broadcasts tagged with CATEGORY_DEFAULT through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerPrivateReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerPrivateReceiver(saverReceiver, filter);
				// Starting with an empty saving name means saveCache will not skip the first save
				// of any non-empty name.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerPrivateReceiver(loaderReceiver, filter);
				// Starting with an empty loading name means loadCache will not skip the first load
				// of any non-empty name.
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The saving name was just reset to empty, so this save is not skipped; it is skipped only
		// when nothing was ever loaded, because the name is then empty. It must run before the map
		// is dropped below.
		saveCache(loadedFileName);

		// The wrapper is detached from the map before the map is released.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action string selects the operation; START and SET_ITEM only start the service and
		// change nothing.
		String action = intent.getAction();

		if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name; the
			// load branch uses the same fallback.
			if (filename == null || filename.length() == 0) filename = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen_cache.dat";

			saveCache(filename);
		} else if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen_cache.dat";

			loadCache(filename);
		} else if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY both default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);

			download(uri, overwrite, autoplay);
		} else if (action.equals("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
			deleteCached(uri);
		}

		// The system will not re-create the service after killing it just to deliver these
		// commands again.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	/**
	 * From API 33 on, a context-registered receiver needs an export flag; RECEIVER_NOT_EXPORTED
	 * limits delivery to broadcasts from this app, and older versions register without a flag.
	 */
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	// CacheRequest implementation

	@Override
	public final boolean contains(String uri) {
		// Each read below answers false, an empty item, NONE or an empty string once onDestroy has
		// dropped the map.
		return (cache != null) ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return (cache != null) ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem getItem(String uri) {
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final CacheState getState(String uri) {
		return (cache != null) ? cache.getState(uri) : CacheState.NONE;
	}

	@Override
	public final String getPath(String uri) {
		return (cache != null) ? cache.getPath(uri) : "";
	}

	@Override
	public final String getTempPath(String uri) {
		return (cache != null) ? cache.getTempPath(uri) : "";
	}

	@Override
	public final String getDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	@Override
	public final String createPath(String uri) {
		return (cache != null) ? cache.createPath(uri) : "";
	}

	/**
	 * Returns true either when a cached file already exists on disk, which sets the entry to READY
	 * and broadcasts ALREADY_IN_CACHE, or when the downloader has been started. It returns false
	 * for a null or empty URI, when no map is held, or when the network is unavailable. For
	 * example, with overwrite false, an entry marked cached whose file was deleted falls through
	 * to a new download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache == null || uri == null || uri.length() <= 0) return false;

		if (!overwrite) {
			if (cache.isCached(uri)) {
				String path = cache.getPath(uri);

				if (new File(path).exists()) {
					cache.setState(uri, CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH", path);
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}

		// The network is checked only after the cache lookup, so files already on disk are still
		// reported while offline.
		if (!NetworkSettings.isAvailable()) return false;

		cache.setState(uri, CacheState.QUEUED);

		File dir = new File(cache.getDirectory());
		// mkdirs returns false when the directory already exists; its result is not needed here.
		dir.mkdirs();

		String path = cache.createPath(uri);
		// The new path is stored in the entry before the intent below reads it back with getPath.
		cache.setPath(uri, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH", cache.getPath(uri));
		// The downloader is asked for audio content, and text/html is passed to it as an
		// unacceptable MIME type.
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", autoplay);
		// The downloader always gets OVERWRITE false; this method's own overwrite flag only
		// decides whether the cached-file shortcut above is tried.
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.OVERWRITE", false);

		final ArrayList<String> blockedTypes = new ArrayList<String>();
		blockedTypes.add("text/html");
		intent.putStringArrayListExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.UNACCEPTABLE_MIME_TYPES", blockedTypes);

		startService(intent);
		return true;
	}

	/**
	 * Returns false unless a map is held, the URI is non-empty, the network is available and the
	 * entry is cached; otherwise it returns true, even when the entry has no path and nothing is
	 * done. An existing file is deleted in the background and handled in the callback; a missing
	 * file makes the entry incomplete and READY at once.
	 */
	public final boolean deleteCached(String uri) {
		if (cache == null || uri == null || uri.length() <= 0 || !NetworkSettings.isAvailable() || !cache.isCached(uri)) return false;

		final String path = cache.getPath(uri);

		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
					@Override
					public void onDeleted(boolean result) {
						// On success the entry becomes incomplete and READY before DELETED is
						// broadcast; on failure an ERROR broadcast carries a message naming the
						// path.
						if (result) {
							cache.setComplete(uri, false);
							cache.setState(uri, CacheState.READY);

							notifyDeleted(uri, path);
						} else {
							String message = getString(R.string.unable_to_delete_file, path);
							notifyError(message, uri);
						}
					}
				});

				// delete the file in the background
				task.execute(new String[] { path });
			} else {
				cache.setComplete(uri, false);
				cache.setState(uri, CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * The name must not be null. When nothing is loaded, the name is loaded directly. A different
	 * loaded name becomes a save followed by a load: with "a.dat" loaded, setCurrent("b.dat")
	 * stores "b.dat" as pending and saves "a.dat", and the saver reply then loads "b.dat". When
	 * the name is already loaded, only the pending name is cleared.
	 */
	public final void setCurrent(String name) {
		if (name.length() > 0) {
			if (loadedFileName != null && loadedFileName.length() != 0) {
				if (!name.equals(loadedFileName)) {
					pendingFileName = name;
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}
			} else {
				loadCache(name);
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL sent to FileDownloader; QUEUED and other states are
	 * left as they are. The entry moves to CANCELLED only when the downloader's CANCELLED
	 * broadcast arrives.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0) return;

		CacheState state = cache.getState(uri);
		if (state == CacheState.QUEUED) {
			// queued downloads are left as they are
		} else if (state == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
			startService(intent);
		}
	}

	/**
	 * Each setter below forwards to the map and does nothing once the map has been dropped.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgress(String uri, int progress, CacheState state) {
		if (cache != null) cache.setProgress(uri, progress, state);
	}

	@Override
	public final void setState(String uri, CacheState state) {
		if (cache != null) cache.setState(uri, state);
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) cache.setPath(uri, path);
	}

	@Override
	public final void setComplete(String uri, boolean value) {
		if (cache != null) cache.setComplete(uri, value);
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Only the outside listener is stored; the map keeps the wrapper set in onCreate, and that
		// wrapper reads this field on each change.
		this.listener = listener;
	}

	// Broadcast receiver for catching updates from FileDownloader
	
	private	FileDownloaderReceiver	downloaderReceiver;
	
	/**
	 * Every branch ignores broadcasts whose URI is missing, empty or absent from the current map,
	 * such as a reply for an entry of a map that a load has since replaced.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					final String path = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH");

					cache.setState(uri, CacheState.DOWNLOADING);
					notifyDownloading(uri, path);
				}
			}

			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					final String path = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH");

					// Completion is recorded before the state change, so anything reacting to
					// DOWNLOADED already sees the entry as complete.
					cache.setComplete(uri, true);
					cache.setState(uri, CacheState.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);
					notifyDownloaded(uri, path, autoplay);
				}
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setState(uri, CacheState.CANCELLED);
				}
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setState(uri, CacheState.ERROR);

					final String message = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded with the URI; otherwise the
					// generic error broadcast is sent.
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILE", uri);
						sendBroadcast(errorIntent);
					} else {
						notifyError();
					}
				}
			}
		}
	}

	/**
	 * Re-sends the downloader's progress under this service's own DOWNLOADING action with the URI
	 * and target path.
	 */
	private void notifyDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Announces a finished download with the URI, path and AUTOPLAY flag copied from the
	 * downloader's reply.
	 */
	private void notifyDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH", path);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Error broadcast carrying a message and the URI it concerns.
	 */
	private void notifyError(String message, String uri) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * Generic error broadcast with no ERROR_MESSAGE extra and an empty FILE extra, used when no
	 * message or URI is at hand.
	 */
	final void notifyError() {
        String message = "";
        
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILE", message);
		sendBroadcast(intent);
	}

	/**
	 * The state travels as its enum name, so a receiver can turn it back into a CacheState with
	 * valueOf.
	 */
	final void broadcastStatus(String uri, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATUS", state.name());
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * Sent when either a load or a save is cancelled, naming the file involved.
	 */
	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Announces a removed cached file with its URI and former path.
	 */
	void notifyDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Skips a null or empty name, a dropped map, and a name already loading, so repeated calls do
	 * not start duplicate loads. Starting a load of the pending name also clears it.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) return;

		if (!filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);

			if (filename.equals(pendingFileName)) pendingFileName = "";
		}
	}

	/**
	 * Replies for any name other than the load in flight are dropped, so a stale load cannot
	 * replace the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName)) return;

				loadedFileName = filename;
				// The map sent by the loader replaces the current one entirely, so the wrapper
				// must be attached again for its state changes to reach broadcasts and the
				// listener.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUDIO_CACHE");

				if (filename.equals(pendingFileName)) pendingFileName = "";

				cache.setListener(new CacheListener() {
					@Override
					public void onStateChanged(String uri, CacheState state) {
						broadcastStatus(uri, state);

						if (listener != null) listener.onStateChanged(uri, state);
					}
				});

				// LOADED is sent before the loading state clears; after that a later loadCache of
				// the same name starts a new load.
				notifyLoaded(filename);

				loading = false;
				loadingFileName = "";
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");

				// A cancelled or failed load leaves the previous map and loadedFileName unchanged
				// and only clears the loading state.
				if (filename != null && filename.equals(loadingFileName)) {
					notifyCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFileName)) {
					notifyError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	private	AudioCacheLoaderReceiver	loaderReceiver;

	private void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Each of the three endings of the current save clears the saving state and then starts any
	 * pending load, so a switch requested through setCurrent goes ahead even if the save was
	 * cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;

				// SAVED goes out before the saving state clears and the pending load starts.
				notifySaved(filename);
				
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					notifyCancelled(filename);
					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {
					notifyError();
					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
	    }
	}
	
	private	AudioCacheSaverReceiver	saverReceiver;

	private void notifySaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Sends the whole map as a parcelable extra to AudioCacheSaver. It skips a null or empty name,
	 * a dropped map, and a name already being saved. The cast holds because onCreate and the
	 * loader receiver assign only AudioCacheMap instances.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
}
