/*
 * Runs a screen that shows one playlist and controls playback through a bound AudioService, while
 * track lists, offline copies and ringtone changes are handed to other services by intent.
 * onCreate either builds the playlist from resource arrays at once or asks
 * Audio230753_PlaylistManager to load or expand it. The result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, which onStop
 * unregisters, so service broadcasts reach AudioServiceReceiver only while the screen is started.
 * The playlist, audioService, initialLoad and the pendingRequestCode/pendingRequestAction pair are
 * shared across these paths. Repeat and shuffle modes are kept in one preferences file, so every
 * screen reading that file sees the same choice.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons, and as the adapter's row-click and
 * context-menu listener, so all user input for the list arrives in this class.
 */
public class Audio230753 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Row taps arrive here from PlaylistAdapter and start that row through playTrackAt.
	 */
	@Override
	public void onItemSelected(int position) {
		// Negative positions, such as the -1 a RecyclerView reports for a row that is no longer
		// bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Each added entry uses the group id for the action and the item id for the row index, so
	 * onContextItemSelected recovers both from the MenuItem alone. For example, long-pressing row
	 * 4 with ringtones enabled adds group 1, id 4, which later calls requestStoragePermission(1,
	 * 4) or requestWriteSettingsPermission(1, 4).
	 */
	@Override
	public void populateContextMenu(ContextMenu contextMenu, int index) {

		// An index outside the playlist adds nothing, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasPhoneService also answers true when no TelephonyManager is available, so only a
			// device that reports PHONE_TYPE_NONE loses the ringtone entry.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230753_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Static, so one helper is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	/**
	 * -1 marks an unset colour; onCreate replaces it with ThemeUtils.getDefaultTheme, and the
	 * share fallbacks use it to pick a theme name.
	 */
	int accentColor = -1;
	/**
	 * True when Playlist.hasExpandableTracks reports that the track resources need the playlist
	 * manager. The playlist is then loaded or expanded asynchronously and saved again in onStop.
	 * The value is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	private CacheRequest pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set from the swatch in onToolbarSwatchReady and also used there as the music controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Reads the mode that setRepeatMode writes under REPEAT_MODE, with OFF as the default. The
	 * playlist's field, then the service, then OFF are consulted only when no mode came from
	 * preferences. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
	 * constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key that setShuffleMode writes
	 * and SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	/**
	 * The screen's own list. It is replaced by the service's instance when both describe the same
	 * playlist (onServiceConnected), or by the manager's result (PlaylistManagerReceiver). After
	 * such a swap, cursor moves made here and by the service act on one object.
	 */
	private Playlist playlist;
	/**
	 * Carry a ringtone request across the permission dialogs and the system settings screen. The
	 * code is the context menu group (1 ringtone, 2 notification, 3 alarm). The action holds the
	 * selected row index, which requestStoragePermission receives under the name ringtoneType. -1
	 * in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a rapid series of mode toggles replaces the text of one toast
	 * instead of queueing several.
	 */
	private Toast toast = null;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation, and it is
	 * compared with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * serviceBinding becomes true before bindService is called, and serviceBound becomes true only
	 * in the connection callback. onStart binds only when both are false, so the service is never
	 * bound twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * True only for a fresh start (no saved state). Whichever of onServiceConnected or
	 * setupAdapter first sees both a playlist and a service consumes it, so track 0 is started at
	 * most once.
	 */
	private boolean initialLoad;
	/**
	 * Created on the thread that builds the activity (the main thread). Task callbacks post dialog
	 * work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * While the player is paused, each tick flips the current time label between visible and
	 * invisible. It is started on Paused, and stopped (with the label forced visible) on Playing,
	 * Stopped and Preparing, and in onDestroy.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Text for the track info dialog (id 2). onPrepareDialog reads it and onSaveInstanceState
	 * stores it, so an open dialog shows the same text and scroll position after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while dialog 3 is up. It is parcelled across
	 * recreation and makes onCreate treat the track info as restoring.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Compared with a live stream's uri by isDifferentFromLastHtml. When the two match, dialog 3
	 * shows the item with empty stream info instead of starting a remote lookup. Declared
	 * volatile, so a read on any thread sees the latest write.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * Registered in onStart only while null, and unregistered and set back to null in onStop; the
	 * null check is what pairs each register with exactly one unregister.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;

	/**
	 * Unwraps the service from the binder's serviceReference and loads the cache index file for
	 * this screen as soon as the connection exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio230753_cache.dat");
		}


		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Runs when the bind from onStart or playTrackAt completes. From here on audioService is
	 * usable, so the seek bar, blink state, shared playlist, initial autoplay and mode indicators
	 * are all brought up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Before this point audioService was null, so any earlier updateSeekBar call left the
			// bar disabled.
			updateSeekBar();

			// Restores the blinking time label when the screen attaches to a player that was
			// already paused.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's list. A service holding the same
				// playlist is kept, and its object is adopted here so both sides share one cursor.
				// A service playing a different list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The adapter gets the adopted object too, so row highlighting follows the
					// index the service moves.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// As in setupAdapter, only a stopped service, or one paused on another list, starts
				// track 0.
				if (initialLoad) {
					// && binds tighter than ||, so this reads stopped OR (paused AND on another
					// list). A service that is playing anything is left as it is.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					// Cleared even when nothing was started, so setupAdapter does not repeat the
					// decision.
					initialLoad = false;
				}
			}

			// Refreshed only after binding, because getShuffleMode and getRepeatMode may consult
			// the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		// Only the bound flag changes; audioService keeps its reference until onDestroy sets it to
		// null.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the options menu keeps its refresh action. startRefreshAnimation defers
	 * through startProgressWhenReady while this is null.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;


	/**
	 * A toolbarColor of -1 takes the active colour from the toolbar theme attribute; any other
	 * value is used as given. The inactive colour is the theme blend of the active one. Without a
	 * toolbar theme, inactive equals active, and a -1 call leaves activeColor as it was.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttributes.getThemeColor(ThemeAttributes.getThemeStyle(this, toolbarThemeId));
			}
		} else {
			activeColor = toolbarColor;
		}

		// Starts equal to the active colour, so the shuffle and repeat tints still get a defined
		// value when the theme lookup below finds nothing.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeAttributes.getBlendedColor(ThemeAttributes.getThemeStyle(this, toolbarThemeId), activeColor);
		}

		// SRC_IN keeps each icon's alpha shape and replaces its colour with the tint.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active one when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}


	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every action
	 * checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Cancelled and cleared in onStop, and its loop checks isCancelled on every row.
	 */
	private CacheCheckTask cacheCheckTask;
	private boolean cacheBound;
	/**
	 * Set to true while the instance is being retained across a configuration change, and reset to
	 * false in every onPause.
	 */
	private boolean retainingInstance;


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the system "modify system settings" screen
		if (requestCode == 50) {
			// The result code is not used; the permission is checked again directly. When it is
			// now granted, the saved group and row go on to the storage permission step. Otherwise
			// the pending request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestAction != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestAction);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Dispatches on the clicked view's id; a null view or an unknown id does nothing.
	 */
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The play button always hands this screen's list to the service. The track
					// index comes from the list's cursor, or 0 when there is no list, and the
					// player type extra is 0, the same value onStart binds with.
					Playlist whichPlaylist = playlist;
					audioService.setPlaylist(whichPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the rows are redrawn, so the highlight
				// changes without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as the previous button: the service advances, or the local list
				// advances with AdvanceReason.MANUAL and only the highlight changes.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between two states. Any mode other than SEQUENTIAL counts as on
				// and turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


	/**
	 * The item id carries the row index and the group id picks the action, as set up when the menu
	 * was filled. Any group not listed below goes to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedIndex = menuItem.getItemId();

		// An id of -1 carries no row, so the item is handed to the superclass untouched.
		if (selectedIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						// Each sound target runs the same chain. If system settings are writable,
						// it goes straight to the storage permission step. Otherwise it first
						// sends the user to the write-settings screen, and onActivityResult
						// resumes the chain. For example, group 2 on row 5 without write access
						// runs requestWriteSettingsPermission(2, 5), then request code 50 returns,
						// then requestStoragePermission(2, 5), then setRingtone(5,
						// TYPE_NOTIFICATION).
						if (canWriteSettings()) {
							requestStoragePermission(3, selectedIndex);
						} else {
							requestWriteSettingsPermission(3, selectedIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, selectedIndex);
						} else {
							requestWriteSettingsPermission(2, selectedIndex);
						}
					}
					break;
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, selectedIndex);
						} else {
							requestWriteSettingsPermission(1, selectedIndex);
						}
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						// The intent stays null when there is no list or no item, so only the
						// error toast appears and no chooser is started.
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(selectedIndex);
							if (item != null) {
								String shareText = formatNowPlaying(item);
								if (shareText.length() == 0) {
									shareText = getString(
											R.string.listening_to,
											ThemeUtils.getThemeName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // track info
					// Only remembers the item and shows dialog 3; onPrepareDialog starts the
					// actual lookup when that dialog is prepared.
					if (playlist != null) {
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null) {
							boolean isRemote = item.stream.isLiveStream();
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				case 12: // download for offline use
					if (playlist != null) {
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null
								&& item.isCacheable()
								&& !item.stream.isLiveStream()) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent starts AudioCacheService with the uri and AUTOPLAY false, so
							// the request still works before binding. Live streams and items that
							// are not cacheable are skipped.
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item.uri);
								intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 11: // download for offline use and play
					// Identical to the previous download case, except AUTOPLAY is true, so the
					// cache service is told to play the track once it is fetched.
					if (playlist != null) {
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null
								&& item.isCacheable()
								&& !item.stream.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item.uri);
								intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 13: // cancel download
					// Cancelling needs the bound cache service; there is no intent fallback, so
					// nothing happens before it connects.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(selectedIndex);

						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 16: // pause
					// Pause and stop act only when the row is the service's current track of this
					// same playlist; on any other row the menu item is consumed silently.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 18: // prioritize download
					if (audioService != null && playlist != null) {
						// For the track that is currently playing, the player is rewound to 0 and
						// a download is requested when the cache is bound. For any other row the
						// download happens only with a bound cache. The rows are redrawn whenever
						// one of these branches ran.
						boolean cachedFile = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedIndex)) {
							cachedFile = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.download(playlist.getItemUri(selectedIndex), false, false);
							}
						} else if (cacheService != null) {
							cacheService.download(playlist.getItemUri(selectedIndex), false, false);
							cachedFile = true;
						}

						if (cachedFile) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 14: // play
					// Groups 14 and 15 both start the chosen row through playTrackAt.
					playTrackAt(selectedIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // play
					playTrackAt(selectedIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 19: // remove offline copy
					// Deletes the offline copy through the bound cache, or through a DELETE intent
					// to AudioCacheService when it is not bound.
					if (playlist != null) {
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCached(item.uri);
							} else {
								Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				// Only unknown groups reach the superclass.
				default:
					return super.onContextItemSelected(menuItem);

			}
			// Every known group reports the item as handled, even when a null check meant no
			// action was taken.
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230753_activity_title);

		// The controls come from a ViewStub. NO_ID keeps the inflated layout's own root id, which
		// onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons cached in fields are reused; only missing ones are looked up.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row content changes never resize the list itself, so fixed size lets the view skip
		// remeasuring on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the -1 unset marker is replaced; a colour set earlier is kept.
		if (accentColor == -1) {
			accentColor = ThemeUtils.getDefaultTheme(this);
		}

		boolean restoringTrackInfo;
		// When restoring, a lookup that was in flight or an info dialog that was open makes
		// restoringTrackInfo true; loadPlaylist then gets 0 instead of a day as its maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Saved statusText is shown again through setTrackTitle, which also stores it back
			// into the field.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Only a fresh start may auto-play track 0, never a recreation after rotation.
		initialLoad = savedInstanceState == null;

		// While the manager is not already loading, expandable lists are requested from it, and
		// other lists are built here from the four resource arrays with the persisted modes. Built
		// lists get their adapter at once; requested ones get it when PlaylistManagerReceiver sees
		// the result.
		if (!Audio230753_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio230753_track_types, R.array.Audio230753_track_files);
			// The refresh action is shown only for expandable lists, so onCreateOptionsMenu keeps
			// it only in that case.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id that expandPlaylist gives its playlist, so both ways of building
				// this list produce the same id.
				builder.playlistId = "Audio230753/" + "playlist_712940_672437_230753";
				builder = builder.loadFromResources(this, R.array.Audio230753_track_files, R.array.Audio230753_track_titles, R.array.Audio230753_track_descriptions, R.array.Audio230753_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, a fresh start computes the expandable flags here; a
			// recreation already restored them from the bundle. If an expansion is running, the
			// spinner is started or deferred until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio230753_track_types, R.array.Audio230753_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio230753_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, in which case lastRotation keeps -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colours from the theme for now; onToolbarSwatchReady may apply them again with swatch
		// colours.
		applyThemeColors(-1);
	}


	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so a dismissed dialog is not restored
				// after recreation.
				Dialog dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			case 3: // getting track info
				// An indeterminate progress dialog. Cancelling it aborts the lookup and removes
				// the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
				// starts a new lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Removal happens only while a task exists; a cancel with no task leaves
						// the managed dialog cached.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon; otherwise the item is removed from the
		// menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable lists. Storing refreshItem here lets a
		// spinner that was deferred by startRefreshAnimation start now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	protected void onDestroy() {
		super.onDestroy();
		// A paused screen's blink keeps posting to the main looper until it is stopped.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The track info lookup is interrupted and the pending item cleared, since the dialogs it
		// would update go away with the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This action always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Saves list scroll and player state before starting a fresh expansion through the
			// playlist manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:
				// The share text prefers the service's now-playing text when it has a track,
				// appending the item's uri for remote items. Next comes the list's current item.
				// Last comes the listening_to text with the theme name.
				String statusText = "";
				// For example, now-playing text A on a remote item with uri U gives
				// listening_to(A) followed by a space and U.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null
							&& title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track; formatNowPlaying already wraps its
					// result in listening_to.
					statusText = formatNowPlaying(playlist.getCurrentItem());
				}
				// Falls back to the theme name when neither source produced text.
				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to, ThemeUtils.getThemeName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		// Shuffle choices leave handled false, so their return value comes from the superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	protected void onPause() {
		super.onPause();

		// Stores the list position and the playlist's state on every pause, so setupAdapter can
		// scroll back to the same row later.
		savePlaybackState();

		retainingInstance = false;
	}


	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from the trackInfo fields. A section whose text is null or
		// empty hides its heading, divider and text together.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty title still shows, using the track_has_no_title string.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// The artist, album and year sections are filled the same way, but
				// updateTrackInfoText always clears these fields, so after a fresh lookup they
				// stay hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// before layout would be limited to the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for the remembered item. Live streams whose uri differs
			// from lastBadHtml use RemoteTrackInfoTask; a matching uri shows empty stream info at
			// once. Other items read tags from an asset file descriptor or a local path.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.stream.isLiveStream()) {
					boolean different = isDifferentFromLastHtml(item.uri);
					if (different) {
						pendingTrackInfoItem = item;
						Audio230753LoadCallback callback = new Audio230753LoadCallback(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}

				} else {
					pendingTrackInfoItem = item;
					Audio230753TrackInfoCallback callback = new Audio230753TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							// Asset uris are relative to the playlist folder when it is set. For
							// example, folder audio and uri a.mp3 open audio/a.mp3.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(uri);
							task.execute(assetFD);
						} catch (IOException ex) {
							// If the asset cannot be opened, the task is dropped and a runnable is
							// posted that shows the info for the item without waiting for a
							// lookup.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio230753ShowInfoRunnable(this, item));
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (uiHandler != null) {
				// With no pending item, for example after a restore without one, an error runnable
				// is posted instead.
				uiHandler.post(new Audio230753ErrorRunnable(this));
			}
		}
	}


	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				// Checks the submenu radio item that matches the stored mode, so the menu reflects
				// preferences each time it opens.
				boolean shuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem modeItem = submenu.findItem(
						shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeItem = null;
				// Unknown repeat modes show as off, matching how updateRepeatIndicator draws them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						modeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						modeItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						modeItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						modeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code equals the context menu group, and the row comes from
		// pendingRequestAction. An empty grantResults array, which an interrupted request returns,
		// counts as a denial.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not, including codes passed to
		// the superclass.
		pendingRequestCode = -1;
		pendingRequestAction = -1;
	}


	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, an expandable list is refreshed according to the
		// manager's stored status: EXPANDED is expanded again, SAVED is loaded with a one day
		// maximum age. Other statuses change nothing.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio230753_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}


	protected void onResume() {
		super.onResume();
	}


	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is kept across a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when present, so onCreate reads null after a restore
		// when no lookup was running.
		AudioItem ti = pendingTrackInfoItem;

		if (ti != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", ti);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	protected void onStart() {
		super.onStart();

		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The binding flag is set before bindService, so a second onStart before the callback
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
			// the player up.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers live only from onStart to onStop, so UI updates from broadcasts
		// never reach a stopped screen.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// If the bind has not completed yet, audioService is null and this only disables the seek
		// bar; onServiceConnected repeats the call.
		updateSeekBar();
	}


	protected void onStop() {
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio230753_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// unbindService is also called while a bind is still pending, which releases the
		// connection before its callback arrives.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views forces fresh lookups after restart. With titleView null,
		// updateSeekBar copies the service's now-playing text into the title again. A null seekBar
		// also ends the progressUpdater chain.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	protected void onUserLeaveHint() {
	}


	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}


	protected boolean isDetailActivity() {
		return false;
	}


	protected void onToolbarSwatchReady(int primary, int accentColor) {
		// A primary colour of -1 means the swatch has none, so the controls keep their background;
		// the accent goes to applyThemeColors, where -1 again means use the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(primary);
			}
		}
		applyThemeColors(accentColor);
	}


	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no separate write-settings permission, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}


	private static String getEventName() {
		// Lower-cases Audio and appends the suffix, giving audio_event.
		return "Audio".toLowerCase() + "_" + "event";
	}


	private String getRingtoneTypeName(int type) {
		String name;
		// Only the three RingtoneManager types used by setRingtone are accepted; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}


	private boolean hasPhoneService() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void loadPlaylist(long maxAgeInMilliseconds) {
		// Asks the manager to read Audio230753_playlist.json, passing the maximum age as an extra.
		// The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.LOAD", null, this, Audio230753_PlaylistManager.class);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230753_" + "playlist" + ".json");
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}


	private void playTrackAt(int selectedIndex) {
		if (playlist != null) {
			// The local cursor moves first, so the adapter highlights the row even when no service
			// is bound yet.
			playlist.setCurrentIndex(selectedIndex);
		}

		// The item is taken from the adapter, so before setupAdapter has installed one nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;
		if (item != null && audioService != null) {
			Playlist whichPlaylist = playlist;
			audioService.setPlaylist(whichPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", selectedIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar copy the service's now-playing text
			// into the title.
			titleView = null;

			// When not yet bound, the play intent is reused to bind, and onServiceConnected then
			// refreshes the bar; otherwise the bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}


	private void requestStoragePermission(int requestCode, int ringtoneType) {
		// Stored first so the dialog callbacks and onRequestPermissionsResult can find the group
		// and row.
		pendingRequestCode = requestCode;
		pendingRequestAction = ringtoneType;

		// There are three paths: a rationale dialog before the system request, a direct system
		// request, or, when storage is already granted, setRingtone at once followed by clearing
		// the pending state.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK reads pendingRequestCode when it is pressed, so it uses
			// whatever request is pending at that moment.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio230753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestAction = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestAction = -1;
					}
				});
			} else {
				// The system prompt answers in onRequestPermissionsResult with this group as its
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// requestCode picks the ringtone type here; ringtoneType holds the row index and
			// becomes setRingtone's selectedIndex.
			switch (requestCode) {
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestAction = -1;
		}
	}


	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRequestAction = ringtoneType;

		// Both buttons share one listener, so negative and any other button drop the pending
		// request, as does cancelling.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen"));
						// Request code 50 is the one onActivityResult watches for to resume the
						// chain.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestAction = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		});
	}


	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
			// playlist's playback state name and cursor. commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// getPreferences gives this activity's private file; setupAdapter reads listIndex back
			// from the same file.
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void savePlaylist() {
		Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.SAVE", null, this, Audio230753_PlaylistManager.class);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230753_" + "playlist" + ".json");
		Playlist currentPlaylist = playlist;
		// The playlist is handed over through a static setter because the intent carries only the
		// file name; it must be set before startService.
		Audio230753_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}


	private void setCurrentTimeText(String timeText) {
		// Views are looked up lazily and cached; a missing view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}


	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}


	private void setTrackTitle(String titleText) {
		// The text is stored even when no title view exists, so it is still saved and restored.
		statusText = titleText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}


	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Turning shuffle on reshuffles the local list immediately; turning it off only changes
		// the mode field.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list gets the same mode. It is shuffled separately only when there is no
		// local list or hasSameTracks says the two differ, so a shared list is not reshuffled
		// twice.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// With a null local playlist the condition is simply true.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null ? true : !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persisted under PLAYLIST_MODE, which getShuffleMode reads first on every later call.
		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; button taps pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the local list through its field, so
		// both agree before the mode is persisted.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void setRingtone(int selectedIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone line for the ringtone type only. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
				if (item != null) {
					// Live streams have no file to copy, so all three types are refused with the
					// type named in the toast.
					if (item.stream.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// are still allowed on devices without it.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the type go to SetRingtoneService,
						// which reports back through the RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}


	private void startRefreshAnimation() {
		// Without a menu item the spinner is deferred: startProgressWhenReady makes
		// onCreateOptionsMenu start it later, and the flag is saved across recreation.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// The deferred request is dropped even when no menu item exists.
		startProgressWhenReady = false;
	}


	private void updateSeekBar() {
		// The bar is looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar stays disabled unless the bound service is playing this very playlist, so
			// seeking can never move another screen's track.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress and seekTo values are in the
					// same unit as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int position = audioService.getCurrentPosition();
					// A position of -1 shows as 0 and 0:00; a duration of -1 is shown as 0:00
					// below.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The one second progressUpdater chain starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list plays; progress set by code
				// passes fromUser false and is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Runs only on the enabled path, after the service is known to play this list.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	private void expandPlaylist() {
		Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230753_PlaylistManager.class);
		// Builds a playlist with no tracks but with the same id, load mode and persisted modes,
		// registers it through the static setter, and lets the manager fill it from the resource
		// array ids. SAVE_AFTER_EXPANDING makes the manager write the JSON file itself.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio230753/" + "playlist_712940_672437_230753";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio230753_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230753_track_files);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230753_track_titles);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230753_track_descriptions);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230753_track_types);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230753_" + "playlist" + ".json");
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The result arrives as PLAYLIST_EXPANDED, which stops the spinner, or as ERROR with
		// ERROR_EXPANDING.
		startService(intent);

		startRefreshAnimation();
	}


	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing, which every caller relies on before using the
		// service.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private boolean cachedFileExists(String uri) {
		// False for a missing cache service, a null uri or an empty uri; otherwise the answer is
		// whether a file exists at the cache path.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}


	private void setupAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230753));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row that savePlaybackState stored, or to 0 when none was stored.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// The same auto-play rule as onServiceConnected; whichever runs with both playlist and
			// service present consumes initialLoad.
			if (initialLoad && playlist != null && audioService != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !playingThis) {
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}


	private void showConfirmDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons, and callers tell them apart by the which
		// argument.
		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}


	private String formatNowPlaying(AudioItem item) {
		// Builds title (artist, album, year) with only the parts present. For example, title T,
		// artist A and year Y give T (A, Y), and album B alone gives T (B). Remote items append a
		// space and the uri. With no title the uri is used, and the result is always wrapped in
		// listening_to.
		String statusText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// A title with none of the three parts stays bare, without parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					statusText = title + " (";
					if (hasArtist) {
						statusText += artist;
						if (hasAlbum) {
							statusText += ", " + album;
						}
						if (hasYear) {
							statusText += ", " + year;
						}
					} else if (hasAlbum) {
						statusText += album;
						if (hasYear) {
							statusText += ", " + year;
						}
					} else if (hasYear) {
						statusText += year;
					}
					statusText += ")";
				} else {
					statusText = title;
				}
				// Remote items always carry their uri, whether or not any tag parts were present.
				if (item.isRemote()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += item.uri;
				}
			} else {
				// A null or empty uri leaves the text empty, so the result is listening_to with
				// nothing inserted.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					statusText = item.uri;
				}
			}

		}
		// A null item also ends here, with an empty insert.
		return getString(R.string.listening_to, statusText);
	}


	// Clears the running track info lookup and its pending item.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}


	// New track info fields show from the top of the dialog.
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}


	// Removes the "getting track info" progress dialog; safe to repeat.
	void dismissRefreshDialog() {
		removeDialog(3);
	}


	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The task fields are cleared right away; the dialog work is posted to uiHandler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before the info dialog opens. The scroll is
					// reset so new text shows from the top, and showingTrackInfo is set first so
					// onPrepareDialog fills the view.
					removeDialog(3);
					updateTrackInfoText(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily with empty text and then reused with new text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	private void updatePlayPauseButtons(boolean playing) {

		// Pause shows only while playing this list; exactly one of the two buttons is visible at
		// any time.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Re-posts itself every 1000 ms while the service is playing. The chain ends when playback
	 * stops or pauses, when seekBar is set to null in onStop, or when audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Checked after each update, so a pause stops the chain after one last
					// refresh.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK has its own icon. ALL_TRACKS uses the plain icon with the active tint, and
			// OFF or any other mode uses the plain icon with the inactive tint.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE only changes the tint and keeps whatever icon is set; both other cases reset
			// the icon and use the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private boolean isDifferentFromLastHtml(String html) {
		// A null uri counts as not different. For example, a uri equal to lastBadHtml returns
		// false and dialog 3 skips the remote lookup.
		return html != null && !html.equals(lastBadHtml);
	}


	private void updateTrackInfoText(AudioItem item, StreamInfo streamInfo) {
		// StreamInfo.empty() is compared by identity, so only that exact object, or null, selects
		// the plain-title branch.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// The platform line separator joins the parts. A non-empty song title is placed after
			// a blank line below the item title.
			String sep = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + sep + sep + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline status, current and unique listeners, peak, maximum,
			// and bitrate. online is treated as a flag where any non-zero value means online.
			trackInfoShoutcast = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}

		// Always cleared, so the artist, album and year sections are hidden for both live and
		// local lookups.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";


		trackInfoDescription = item.description;
	}


	// Adopts the service's current track position into a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Callers assign playlist = newPlaylist before calling, so this compares the
				// service's list with the new list itself. When they match, only the playback
				// state is copied and the list handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service busy with some other playlist keeps it, and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own cursor is trusted only when it points at the item the
					// service is playing. Otherwise that item is found in the new list, first by
					// indexOf and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| (!AudioItem.isSameTrack(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// For example, the service plays a track that is row 3 of the new list, so the
					// new list's cursor becomes 3. An index of -1 leaves the cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state keeps the new list's playback state in line with what the
				// service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list, so a fresh service simply takes the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

		}
	}


	/**
	 * Broadcasts are ignored unless the bound service plays this screen's list, so another
	 * screen's player never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist also checks audioService for null, so a broadcast before
			// binding completes changes nothing.
			if (isPlayingThisPlaylist()) {
				if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.PlaybackState playbackState;
					String stateName = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATE");
					int playerType = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or does not name a
					// PlaybackState.
					playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Only Paused blinks the time label; every other state stops the blink
						// with the label visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked, unless it already shows the no_track
							// text.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						// Preparing shows the new title and the pause button right away, before
						// any position is known.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
					}
					// The rows are redrawn after every state change so the playing row's look
					// follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED".equals(action)) {
					// The bar follows positions the service broadcasts, for example after a seek.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other
					// incoming text blanks the title instead, unless no_track is already shown, so
					// a stopped player does not bring an old title back.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Replaces the screen's list with the manager's result, then refreshes the service, the
	 * adapter and the indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			Playlist newPlaylist;
			boolean playerUpdateNeeded;
			String action = intent.getAction();

			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before playlist is replaced, so the service's list is compared with the
				// old one: a service without a list or with the same playlist gets the new list.
				playerUpdateNeeded = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playerUpdateNeeded = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						playerUpdateNeeded = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's list carries the modes read from preferences here rather than the
				// ones it was saved with.
				newPlaylist = Audio230753_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before setupAdapter, so a carried-over current index is already set
					// when the rows are drawn.
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through the manager right away.
					savePlaylist();

					// audioService is not null here, because playerUpdateNeeded can only be true
					// after that check.
					if (playerUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the tracks are expanded from the resources
				// instead.
				expandPlaylist();
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playerUpdateNeeded = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playerUpdateNeeded = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						playerUpdateNeeded = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Audio230753_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Same steps as for a loaded list, without the save, because the expansion was
					// requested with SAVE_AFTER_EXPANDING.
					if (playerUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230753.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws if the STATUS text is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect: it stops the spinner.
					switch (PlaylistStatus.valueOf(statusCode)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	// Reconciles the cache states of the playlist's items with the files on storage and the player's state.
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's fields from its background
		 * thread.
		 */
		Audio230753 activity;

		/**
		 * With a player bound, each row is checked in turn. A complete flag is cleared when
		 * storage is unreadable or the file is gone. QUEUED items are requested again when storage
		 * is writable. A PLAYING or STREAMING state on any row that is not current is reset to
		 * STOPPED. The current row gets STREAMING, PLAYING or PAUSED from the player.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a bound cache there is nothing to check, and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageWritable();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// A placeholder item is used when the service plays another list. Rows count
					// as current only together with playingThis, so no row here gets a player
					// state.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once cancel is called, for example from onStop.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A complete entry whose file cannot be confirmed is marked
								// incomplete, so the row no longer shows as available offline.
								if (cacheItem.complete && !(storageReadable && activity.cachedFileExists(uri))) {
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Re-requests queued entries only when storage is writable and the
								// item is cacheable and not a live stream.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.stream.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									// Clears a playing or streaming mark left on a row the player
									// is no longer on.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// A paused player marks the current row PAUSED; a stopped one leaves
							// the row's state as it is.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only stale complete flags are cleared.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete
									&& !(storageReadable && activity.cachedFileExists(uri))) {
								activity.cacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when a state changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A null recyclerView skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


}
