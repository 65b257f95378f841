/*
 * Runs a playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop, previous and
 * next intents to a bound AudioService, and reflects the service's state back into the controls
 * through broadcasts. The playlist is built straight from string-array resources, or, when tracks
 * need expanding, comes from Audio305789_PlaylistManager. That manager loads, expands and saves a
 * JSON file and answers with broadcasts that PlaylistManagerReceiver feeds into syncPlaylist and
 * setupAdapter. Shuffle and repeat modes live in three places kept in step by setShuffleMode and
 * setRepeatMode: the activity's Playlist, the service's Playlist and SharedPreferences. Binding
 * and the three receivers start in onStart and are undone in onStop. Context-menu actions pass
 * through write-settings and storage permission steps before SetRingtoneService is started, and
 * track info is fetched by a background task while a progress dialog shows.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows, so adapter callbacks arrive in onItemSelected and populateContextMenu.
 */
public class Audio305789 extends AndromoActivity implements 
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_PROGRESS starts the track-info lookup, whose result then shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Permission request codes 1 to 3 pick the sound type in onRequestPermissionsResult and
     * requestStoragePermission; 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean flag = true;

    /**
     * Static, so one helper is shared by every instance of this activity when isParentReachable
     * asks about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; saved under "StatusText" so the title bar can be refilled
     * after recreation, and compared against the no_track string before the title is blanked.
     */
    private String statusText;
    
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by cacheConnection; cacheService is the object most cache actions use directly, and when
     * it is null they fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
    private CacheStatusTask cacheStatusTask;

    /**
     * View of the track-info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset. The trackInfo strings below hold the dialog contents and are
     * written by setTrackInfo, saved in onSaveInstanceState and restored in onCreate.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; set before DIALOG_PROGRESS is shown and cleared when
     * the lookup ends, is cancelled or fails. A non-null value restored in onCreate marks the
     * state as restored.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written off the main thread is seen by differsFromLastHtml; a live
     * stream whose URL equals this value gets an empty info result without a network lookup.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable says the tracks come through the playlist manager; pendingRefresh asks
     * for track 0 to start once both the adapter and the service are ready; retainingInstance is
     * set during a configuration change and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers a refresh-spinner request made before the menu existed;
     * needRefresh decides whether the refresh menu item is kept at all.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;

    boolean showingTrackInfo;

    /**
     * The activity's copy of the list; it may be replaced by the service's copy on connection or
     * by a freshly loaded one from the playlist manager.
     */
    private Playlist playlist;
    
    private CacheRequest cacheLoader;

	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no theme chosen yet; onCreate then takes ThemeUtils.getDefaultTheme, and the theme
     * name is the share-text fallback.
     */
    int themeIndex = -1;

    /**
     * Pending ringtone request: the request code and the list position passed from the context
     * menu, which onRequestPermissionsResult hands to setAsRingtone as the track index. -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM; 

    private Toast toast = null;
    
    /**
     * Start values for the control tints; applyThemeColors overwrites primaryColor from the theme
     * or the toolbar swatch and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested guards against a second
     * bindService while a bind is in flight. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * All four default to true and are only read here, when context-menu entries are added and
     * when their actions run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Current phase of the pause blink; flipped on every blinkHelper tick.
     */
    private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through it
	 * update dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	
    /**
     * On connection, takes the service from the binder's reference and reconciles playlists: the
     * service's list is adopted if it is the same playlist, otherwise an empty service receives
     * ours. Auto-play is turned off in both cases so nothing starts on its own.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder exposes the service through serviceReference, which is read with get().
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;
        	
        	updateSeekBar();
        	
        	// A service already paused when the screen reconnects makes the elapsed time blink at
        	// once.
        	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				pauseBlink();
			}

    		// A service list with tracks that is a different playlist is left untouched, so
    		// another screen's playback keeps going.
    		if ((playlist != null) && (audioService != null)) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {			
    				// Replacing the local list with the service's object makes later index changes
    				// from either side land on one shared Playlist.
    				if (playlist.isSamePlaylist(servicePlaylist)) {
	    				// Adopt the service's copy of the same playlist.
	    				playlist = servicePlaylist;
	    				audioService.startIndex = 0;
	    				audioService.setAutoPlay(false);
	    				
	    	        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	        	if (adapter != null) {
	    	        		adapter.setPlaylist(servicePlaylist);
	    	        	}
    				}    				    				
    			}
				else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);					
				}
    		
	        	// Runs at most once per refresh: the flag is cleared here and in setupAdapter,
	        	// whichever sees the service first.
	        	// As in setupAdapter, track 0 starts only when the service is stopped, or paused
	        	// on another list.
	        	if (pendingRefresh) {
	        		// Java binds && before ||, so this reads isStopped() || (isPaused() && other
	        		// playlist): a service paused on this same list keeps its position.
	        		if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
		        		playTrackAt(0);
	        		}
		        	pendingRefresh = false;
	        	}
			}
        	
			// Update UI to reflect current playlist state.
			updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service loads its entries from "Audio305789_cache.dat"; on disconnect
     * cacheService still holds the last object, so only the flag and cacheLoader are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio305789_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

    /**
     * Each tick applies the current blinkVisible phase to the elapsed-time view and then flips it,
     * so the view alternates between visible and invisible at the RepeatingTimer's interval.
     */
    private RepeatingTimer blinkHelper = new RepeatingTimer(new Runnable() {
    	@Override
    	public final void run() {
    		if (currentTimeView != null) {
    			if (blinkVisible) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Starts the blink used for the paused state; resetBlink stops it and forces the time visible
     * again.
     */
    private void pauseBlink() {
    	if (blinkHelper != null) {
	    	blinkHelper.start();
    	}
	}

	/**
	 * The time view is forced VISIBLE after stopping, since the last tick may have left it hidden.
	 */
	private void resetBlink() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
	    	blinkHelper.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}			
    
    /**
     * Reads the service position, shows it on the seek bar and as text, and reposts itself one
     * second (1000 ms) later only while audio is playing. Pausing therefore ends the loop, and
     * updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
    				int progress = audioService.getCurrentPosition();    			
					// A position of -1 is shown as "0:00" rather than formatted.
					if (progress != -1) {
						seekBar.setProgress(progress);
			    		setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
    				
    				if (audioService.isPlaying()) {
	    				// Repeat every second while audio is playing.
	    				seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			}
    		}
    	}    	
    };

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the
	 * elapsed-time text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}    			
		if (seekBar != null) {			
			seekBar.setProgress(0);
		}    			    			
		setCurrentTime("0:00");
	}

    /**
     * Builds "title (artist, album, year)" with only the non-empty details, each joined by ", ".
     * Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; a remote item
     * then gets " " plus its uri. A missing title falls back to the uri, or to "" when that is
     * empty too.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String nowPlaying = "";

    	if (item != null) {
    		String title = item.title;
	        if ((title != null) && (title.length() > 0)) {
		        String detailOne = item.artist;
		        String detailTwo = item.album;
		        String detailThree = item.year;
	        	boolean showDetailOne = (detailOne != null) && (detailOne.length() > 0);
	        	boolean showDetailTwo = (detailTwo != null) && (detailTwo.length() > 0);
	        	boolean showDetailThree = (detailThree != null) && (detailThree.length() > 0);
	        	// The parentheses are added only when at least one detail is present, so "Song"
	        	// stays bare.
	        	if (showDetailOne || showDetailTwo || showDetailThree) {
		    		title = title +" ("; 
	        		if (showDetailOne) {
	        			title = title + detailOne;
	        			if (showDetailTwo) {
				        	title = title + ", " + detailTwo;
	        			}
	        			if (showDetailThree) {
				        	title = title + ", " + detailThree;
	        			}
	        		}
	        		else if (showDetailTwo) {
	        			title = title + detailTwo;
	        			if (showDetailThree) {
				        	title = title + ", " + detailThree;
	        			}
	        		}
	        		else if (showDetailThree) {
	        			title = title + detailThree;
	        		}
		        	title = title + ")";
	        	}
		        // For a remote item, the title at this point is non-empty, since this branch needs
		        // a title, so the uri always follows a space.
		        if (item.isRemote()) {
			        if (title.length() > 0) {
			        	title = title +" ";
			        }
			        title = title + item.uri;
		        }
	        }
	        else {
				String url = item.uri;
	    		if ((url != null) && (url.length() > 0)) {
	    			title = item.uri;
	    		}
	    		else {
	    			title = "";
	    		}
	        }
	        nowPlaying = title;
    	}
    	
    	// The result is always wrapped in the listening_to format string, even for a null item,
    	// which passes "".
    	return getString(R.string.listening_to, nowPlaying);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305789_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key; its rules are in
		// ParentHelper.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings screen: if the user granted it, the stored request
		// resumes at the storage-permission step; otherwise the pending request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must still be set; a dialog cancel or negative answer in between
				// will have reset them to -1.
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				// User didn't grant permission. Reset pending operation.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		
 		// Calls the superclass for every result, including the write-settings one handled above.
 		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands our list to the service and starts at the list's current index, or 0 when
			// there is no list; PLAYER_TYPE is sent as 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Actions come from the bound service object, so these buttons do nothing
					// until onServiceConnected has run.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
					startService(intent);
	
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}				
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}    				
			}
			else if (id == R.id.prev) {
				// While the service plays this list it moves the track itself; otherwise only the
				// local cursor moves and the adapter redraws so the highlight follows, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
    		    	// Update item highlighting.
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    		        	adapter.notifyDataSetChanged();
    		    	}
				}
				else {
	    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}				
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
    		    	// Update item highlighting.
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    		        	adapter.notifyDataSetChanged();
    		    	}
				}
				else {
	    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}				
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle between sequential and shuffled order.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a press always toggles between
				// the two.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)); 
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)); 
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Rotate through repeat modes: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press advances one step, e.g. OFF gives ONE_TRACK with a "repeating current
				// song" toast, and a third press returns to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;				
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // populateContextMenu uses the list position as the item id and the action as the group
        // id, so one id tells which track and the group tells what to do.
        final int position = item.getItemId();
        if (position != -1) {
            // Groups 1 to 3 set ringtone, notification or alarm sounds. On API 23 and later
            // without write-settings access, the user first goes through requestWriteSettings and
            // onActivityResult, then requestStoragePermission and onRequestPermissionsResult, and
            // setAsRingtone runs only at the end of that chain.
            switch (item.getGroupId()) {
            	case 1:
            		// Ringtone
            		if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, position); 
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_SETTINGS_RINGTONE, position);
						}
            		}
            		break;
            	case 2:
            		// Notification Sound
            		if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, position); 
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION, position);
						}
            		}
            		break;
            	case 3:
            		// Alarm Sound
            		if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_WRITE_SETTINGS_ALARM, position); 
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_SETTINGS_ALARM, position);
						}
            		}
            		break;
            	case 4:
            		// Share
            		if (shareAllowed) {
    					// intent stays null when there is no list or no item, and then nothing is
    					// started after the error toast.
    					Intent intent = null;
    				
    					if (playlist != null) {
    						AudioItem item2 = playlist.getItem(position);
    						if (item2 != null) {
    				        	String nowPlaying = buildNowPlayingText(item2);
    				        	if (nowPlaying.length() == 0) {
    				            	nowPlaying = getString(R.string.listening_to, ThemeUtils.getThemeName(this, themeIndex));
    				        	}
				            	intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);	    				            	
    						}
    						else {
    	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    						}
    					}
    					else {
	    	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    					}
    					
    					if (intent != null) {
    						startActivity(intent);
    					}    					
            		}
            		break;
            	case 6:
            		// Track info
            		if (playlist != null) {
	            		AudioItem item2 = playlist.getItem(position);
	            		if (item2 != null) {
	            			item2.stream.isLiveStream();
	            			// Remembering the item before showDialog lets onPrepareDialog pick it
	            			// up and start the matching lookup task.
	            			gettingTrackItem = item2;
	            			showDialog(DIALOG_PROGRESS);
	                	}
            		}
            		break;
            	case 11:
            		// Download and play
            		if (playlist != null) {
                		AudioItem item2 = playlist.getItem(position);
                		// Only cacheable, non-live items are downloaded. The third argument is
                		// true here, matching the AUTOPLAY extra of the intent path, while
                		// "download only" passes false.
                		if ((item2 != null)
                				&& item2.isCacheable()
                				&& (!item2.stream.isLiveStream())) {
    						if (cacheService != null) {
    							cacheService.download(item2.uri, false, true);
    						}
    						else {
    					    	// Without a bound cache service the same request is sent as a
    					    	// DOWNLOAD intent, using the application context.
    					    	Intent service = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD",
    					                null, this.getApplicationContext(), AudioCacheService.class);
    					    	service.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
    					    	service.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", true);
    					        startService(service);			        
    						}
    						eventName();
							getActivityTitleForAnalytics();
                		}
            		}
            		break;
            	case 12:
            		// Download only
            		if (playlist != null) {
                		AudioItem item2 = playlist.getItem(position);
                		if ((item2 != null)
                				&& item2.isCacheable()
                				&& (!item2.stream.isLiveStream())) {
    						if (cacheService != null) {
    							cacheService.download(item2.uri, false, false);
    						}
    						else {
    					    	Intent service = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD",
    					                null, this.getApplicationContext(), AudioCacheService.class);
    					    	service.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
					    		service.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);
    					        startService(service);			        
    						}
                		}
            		}
            		break;	            	
            	case 13:
            		// Stop download
            		if (playlist != null && cacheService != null) {
                		AudioItem item2 = playlist.getItem(position);
                		if (item2 != null) {
		            		cacheService.cancelDownload(item2.uri);
	                	}            			
        	    	}
            		break;
            	case 14:
            	case 15:
        			// Play Now
					playTrackAt(position);
					eventName();
					getActivityTitleForAnalytics();
        			break;
            	case 16:
        			// Pause
        			if ((audioService != null)
        					&& (playlist != null) 
        					&& playlist.isSamePlaylist(audioService.getPlaylist())
        					&& playlist.isCurrentIndex(position)) {
        				// Pause and stop act only when the chosen row is the current track of the
        				// list the service is playing; other rows are ignored.
        				audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
	            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    				startService(intent);
        			}
        			break;
            	case 17:
        			// Stop
        			if ((audioService != null)
        					&& (playlist != null) 
        					&& playlist.isSamePlaylist(audioService.getPlaylist())
        					&& playlist.isCurrentIndex(position)) {
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
    	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	    			startService(intent);
	        		}
        			break;
            	case 18:
	            	// Restart the track from the beginning and reset its cache order.
            		if ((audioService != null)
        					&& (playlist != null)) {
            			// update records whether a restart or re-download was requested, so the
            			// row is only redrawn when something changed.
            			boolean update;
            			// For the current track of the playing list, playback seeks to 0 and the
            			// item is re-requested from the cache; for any other row only the cache
            			// request is made.
            			if (playlist.isSamePlaylist(audioService.getPlaylist())
        					&& playlist.isCurrentIndex(position)) {
                			audioService.startIndex = 0;
            				audioService.setAutoPlay(false);
        	    			audioService.seekTo(0);
        	    			if (cacheService != null) {
            	    			cacheService.download(playlist.getItemUri(position), false, false);
        	    			}
        	    			update = true;
        				}
        				else if (cacheService != null) {
        					cacheService.download(playlist.getItemUri(position), false, false);
        	    			update = true;
        				}
        				else {
        					update = false;
        				}
            			
            			if (update) {
	        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        				if (adapter != null) {
	        		        	adapter.notifyDataSetChanged();
	        		    	}
            			}
            		}
            		break;
            	case 19:
            		// Remove from cache
            		if (playlist != null) {
	            		AudioItem item2 = playlist.getItem(position);
	            		if (item2 != null) {
							// Deletion goes to the bound service directly or, when unbound, as a
							// DELETE intent to AudioCacheService.
							if (cacheService != null) {
								cacheService.deleteCached(item2.uri);
							}
							else {
						    	Intent service = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE",
						                null, this.getApplicationContext(), AudioCacheService.class);
						    	service.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
						        startService(service);			        
							}
	            		}
            		}
            		break;
            	default:
            		// Unknown groups go to the superclass and return its answer; every handled
            		// group returns true even when its checks made it do nothing.
            		return super.onContextItemSelected(item);
        	}
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio305789_activity_title);
        
		// The controls come from a ViewStub; if inflating yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it the stub's id, so later
			// findViewById calls reach it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
        
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
	
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
					
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
		// recyclerView is used without a null check here and in later callbacks, so the audio_main
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// themeIndex is -1 on a fresh instance, so the default theme is always taken here.
		if (themeIndex == -1) {
			themeIndex = ThemeUtils.getDefaultTheme(this);
    	}

        // restored becomes true when a track-info lookup item survived recreation; it then forces
        // a reload age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
        	// Restore the previous activity state.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key "LastBad7Html" must match the one written in onSaveInstanceState.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); 
        	if (gettingTrackItem != null) {
        		restored = true;
        	}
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
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");        	
        }
        
        // A fresh start plays the first track once the service is bound.
        pendingRefresh = savedInstanceState == null;
        
        // When the manager is already loading or expanding, no new load starts; its broadcast will
        // deliver the list.
        if (!Audio305789_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.hasExpandableTracks(this, 
        			R.array.Audio305789_track_types, 
        			R.array.Audio305789_track_files);       
        	
        	if (playlistExpandable) {
        		needRefresh = true;
        		// The age limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track
        		// info is showing or was being fetched.
        		long maxAge = showingTrackInfo || restored ? 0 : (24 * 60 * 60 * 1000);
        		startLoadPlaylist(maxAge);
        	}
        	else {
        		// Plain resource playlists are built here at once and shown, so no manager
        		// broadcast is needed.
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.playlistId = "Audio305789/playlist_712940_672437_305789";
        		Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this, 
            			R.array.Audio305789_track_files,
            			R.array.Audio305789_track_titles,
            			R.array.Audio305789_track_descriptions,
            			R.array.Audio305789_track_types);
        		// The saved shuffle and repeat modes are applied before build, so the first list
        		// matches the indicator icons.
        		resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        		resourceBuilder.shuffleMode = getShuffleMode();
        		resourceBuilder.repeatMode = getRepeatMode();
        		resourceBuilder.ownerClassName = getClass().getName();
            	playlist = resourceBuilder.build();
            	
            	setupAdapter();
        	}
        }
        else {
        	// On a fresh start while the manager is busy, the refresh flags are recomputed; after
        	// recreation the restored values are kept.
        	if (savedInstanceState == null) {
    			needRefresh = Playlist.hasExpandableTracks(this, 
    		            R.array.Audio305789_track_types, 
    		            R.array.Audio305789_track_files);
        		playlistExpandable = needRefresh;
        	}

        	if (Audio305789_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdLoader.loadInto(this, adsLayout);
		
		// Reads the rotation of the default display.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
    	
    	// -1 asks applyThemeColors to read colors from the theme, since no toolbar swatch is known
    	// yet.
    	applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    		// Both buttons and cancel only clear showingTrackInfo; the dialog's fields are filled
    		// in onPrepareDialog.
    		case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Forget track info. 
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Forget track info. 
							showingTrackInfo = false;
						}
					})
					.create();
    			break;
    		case DIALOG_PROGRESS:
    			// Indeterminate progress; cancelling stops the running lookup, clears the item and
    			// removes the dialog so the next showDialog builds and prepares it anew.
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                		if (trackInfoTask != null) {
                			// Cancel the current task.
                			trackInfoTask.cancel(true);
        					trackInfoTask = null;
        					gettingTrackItem = null;
        					removeDialog(DIALOG_PROGRESS);
                		}
                    }
                });
    			break;
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}    	
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when sharing is enabled;
        // otherwise the item is removed.
        if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
        }
        else {
			menu.removeItem(R.id.share);
        }
		
		// A refresh requested before this menu existed set progressWhenReady; keeping the item
		// lets startRefreshAnimation apply the spinner now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        // Passes the inflater and menu to an overload of the superclass with false as the third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false); 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A paused screen's blink keeps posting to the main looper until it is stopped.
        if (blinkHelper != null) {
        	blinkHelper.stop();
        }
        
    	// Cancelling the lookup on destroy keeps its result from reaching a gone activity's
    	// dialogs.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackItem = null;
		
		audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        	case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	result = true;
	        	break;
        	// Saving the scroll position first lets setupAdapter restore it after the expanded
        	// list arrives.
        	case R.id.refresh:
    			savePosition();
    			expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
	        	result = true;
        		break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		result = true;
        		}
        		else {
        			result = false;
        		}
        		break;
        	case R.id.repeat_mode_off:
	        	if (playlist != null) {
	    	        setRepeatMode(Playlist.RepeatMode.OFF, null);
	    	        result = true;
				}
	        	else {
	        		result = false;
	        	}
				break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	    	        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	        result = true;
	        	}
	        	else {
	        		result = false;
	        	}
	        	break;
	        case R.id.share:
	        	{
	        		// Share text prefers the service's now-playing text, unless it is the no_track
	        		// string, plus the uri for remote items; otherwise the list's current item is
	        		// used, and at last the theme name.
	        		String nowPlaying = "";
	        		// Uses the service's text whenever it has a track, even one from another list.
	        		if (audioService != null && (audioService.hasTrack())) {
	        			String title = audioService.getNowPlayingText();
				        if (title != null 
				        		&& title.length() > 0 
				        		&& (!title.equals(getString(R.string.no_track)))) {
				        	nowPlaying = getString(R.string.listening_to, title);
				        } 

				        // Append any explicit URL to the string.
				        AudioItem item2 = audioService.getCurrentItem();
				        if ((item2 != null) && item2.isRemote()) {
				        	if (nowPlaying.length() > 0) {
				        		nowPlaying = nowPlaying +" ";
				        	}
				        	nowPlaying = nowPlaying + item2.uri;
				        }
	        		}
	        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        			// Reached only when the current index is not -1.
	        			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
	        		}        		
	        		// Each of the earlier paths can leave nowPlaying empty, and then the theme
	        		// name fills the text.
	        		if (nowPlaying.length() == 0) {
	            		nowPlaying = getString(R.string.listening_to, ThemeUtils.getThemeName(this, themeIndex));
	        		}
	        		
	        		Intent send = new Intent(Intent.ACTION_SEND);
	        		send.setType("text/plain");
	        		send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	        		startActivity(send);
	        		result = true;
	        	}
	            break;
	        // The shuffle items return false, so the result still passes to
	        // super.onOptionsItemSelected below.
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	result = false;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	result = false;
	        	break;
	        case R.id.stop:
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	        	}
	        	result = true;
	        	break;
	        default:
	        	result = false;
	        	break;
        }
        // An unhandled or false result lets the superclass try the item too.
        return result || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the first fully visible row and the playback position whenever the screen leaves
		// the front.
		savePosition();
		
		// onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
		// so the flag ends true only in that case.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section below shows its heading, divider and text when its field is non-empty,
			// and hides all three otherwise; only the title always shows, falling back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
		    	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (titleText != null) {
		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			titleText.setText(trackInfoTitle);
		    		}
		    		else {
			    		titleText.setText(getString(R.string.track_has_no_title));
		    		}
		    	}
				
		    	// The heading, line and text views are each null-checked, so a layout missing any
		    	// of them still works.
		    	final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (artistLine != null) {
		    			artistLine.setVisibility(View.VISIBLE);
	    			}
		    		if (artistText != null) {
			    		artistText.setText(trackInfoArtist);
			    		artistText.setVisibility(View.VISIBLE);
		    		}	    			    		
		    	}
		    	else {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.GONE);
		    		}
		    		if (artistLine != null) {
			    		artistLine.setVisibility(View.GONE);
		    		}
		    		if (artistText != null) {
			    		artistText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (albumLine != null) {
		    			albumLine.setVisibility(View.VISIBLE);
	    			}
		    		if (albumText != null) {
		    			albumText.setText(trackInfoAlbum);
		    			albumText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if (albumLine != null) {
			    		albumLine.setVisibility(View.GONE);
		    		}
	    			if (albumText != null) {
	    				albumText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (yearLine != null) {
		    			yearLine.setVisibility(View.VISIBLE);
	    			}
		    		if (yearText != null) {
		    			yearText.setText(trackInfoYear);
		    			yearText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if (yearLine != null) {
			    		yearLine.setVisibility(View.GONE);
		    		}
	    			if (yearText != null) {
	    				yearText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.VISIBLE);
	    			}
		    		if (shoutcastText != null) {
		    			shoutcastText.setText(trackInfoShoutcast);
		    			shoutcastText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if (shoutcastLine != null) {
			    		shoutcastLine.setVisibility(View.GONE);
		    		}
	    			if (shoutcastText != null) {
	    				shoutcastText.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	final View descHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if (descHeading != null) {
		    			descHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (descLine != null) {
		    			descLine.setVisibility(View.VISIBLE);
	    			}
		    		if (descText != null) {
		    			descText.setText(trackInfoDescription);
			    		descText.setVisibility(View.VISIBLE);
			    				
		    			// Restore the saved scroll position.
			    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if (scrollView != null) {
			    			// Scrolling is posted to the ScrollView so it runs after the new text
			    			// is laid out; an immediate scrollTo would act on the old content
			    			// height.
			    			scrollView.post(new Runnable() {
			    				@Override
			    				public final void run() {
			    					scrollView.scrollTo(0, trackInfoScrollY);
			    				}
			    			}); 
			    		}
		    		}
		    	}
		    	else {
		    		if (descHeading != null) {
		    			descHeading.setVisibility(View.GONE);
		    		}
		    		if (descLine != null) {
			    		descLine.setVisibility(View.GONE);
		    		}
	    			if (descText != null) {
	    				descText.setVisibility(View.GONE);
		    		}
		    	}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// The item is copied to a final local so callbacks and runnables keep it after
			// gettingTrackItem is cleared.
			final AudioItem itemUrl = gettingTrackItem;

			if (itemUrl != null) {
				// For live streams, metadata is fetched only when the URL differs from lastBadHtml.
				// Otherwise an empty result is posted at once, giving the dialog a title and
				// description without listener details.
				if (itemUrl.stream.isLiveStream()) {
		    		// A live stream with a new URL gets a RemoteTrackInfoTask; a URL equal to
		    		// lastBadHtml skips the network and posts StreamInfo.empty().
		    		if (differsFromLastHtml(itemUrl.uri)) {
		           		// Start a cancellable task to read metadata from the stream.
		    			gettingTrackItem = itemUrl;
		        		RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(new Audio305789LoadCallback(this, itemUrl));
		        		trackInfoTask = metadataTask;
		            	metadataTask.execute(new String[]{itemUrl.uri});
		    		}
		    		else {
		    			postTrackInfo(itemUrl, StreamInfo.empty());
		    		}
				}
				else {
					// Read file information from the asset or local file.
					gettingTrackItem = itemUrl;
		    		Audio305789TrackInfoCallback callback = new Audio305789TrackInfoCallback(this, itemUrl);
					// Assets are opened through the AssetManager and handed to the task as a file
					// descriptor; other items pass their uri to LocalTrackInfoTask.
					if (itemUrl.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String baseName = itemUrl.uri;
							String folder = playlist.folder;
							// Asset path is folder + "/" + uri when the playlist has a non-empty
							// folder, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String path = folder != null && (!"".equals(folder)) ? folder +"/"+ baseName : baseName;
					        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} 
						catch (IOException e) {
							// When the asset can't be opened, the task never runs; the fields are
							// cleared and Audio305789ShowInfoRunnable is posted in its place.
							e.printStackTrace();
							
			    			trackInfoTask = null;
			    			gettingTrackItem = null;
								
							if (handler != null) {
				    			handler.post(new Audio305789ShowInfoRunnable(this, itemUrl));
				    		}
						}
					}
					else {
						// The lookup runs on an AsyncTask; its callback object receives the result
						// and the item.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[]{itemUrl.uri});
					}
				}
			}
			else if (handler != null) {
				// No track to show information for.
    			handler.post(new Audio305789ErrorRunnable(this));
			}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
    		if (shuffleMenu != null) {
	    		// Checks the shuffle submenu entry matching the stored mode, so the menu agrees
	    		// with the indicator icon.
	    		MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
	    				? R.id.shuffle_mode_off
	    				: R.id.shuffle_mode_on);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
    		}
    	}
    	
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu repeatMenu = repeatMenuItem.getSubMenu();
    		if (repeatMenu != null) {
	    		int modeItemId;
	    		// Repeat entries map one to one: OFF to repeat_mode_off, ONE_TRACK to
	    		// repeat_mode_single, ALL_TRACKS to repeat_mode_all.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
		    	switch (repeatMode) {      	
			    	case OFF:
			    		modeItemId = R.id.repeat_mode_off;
			        	break;     	
			    	case ONE_TRACK:
			    		modeItemId = R.id.repeat_mode_single;
			        	break;
			    	case ALL_TRACKS:
			    		modeItemId = R.id.repeat_mode_all;
			        	break;
			    	default:
			    		modeItemId = R.id.repeat_mode_off;
			    		break;
		    	}
		    	MenuItem modeItem = repeatMenu.findItem(modeItemId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code picks the sound type and pendingRingtoneType supplies the list
		// position; a denied or empty result does nothing before the reset below.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	            	setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	            }
				break;
			case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	          	}
				break;
			case REQUEST_CODE_WRITE_SETTINGS_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	          	}
				break;
			default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Reset pending operation regardless.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
        // After the screen returns from stopped, an expandable list re-expands or reloads its
        // saved file, depending on the manager's last status.
        if (playlistExpandable) {
        	AdLoader.resume();
        	
			PlaylistStatus status = Audio305789_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();			
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload the saved file.
				long maxAge = 24 * 60 * 60 * 1000;
				// Reloads with the one-day age of 86,400,000 ms used for a fresh start.
				startLoadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being kept across a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        
        // The item is only stored when a lookup is running, so a restored null means none was.
        if (gettingTrackItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it shows; otherwise the key is
    	// absent and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null) {
			// Get the scroll position.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}

        // The keys written here must match those read in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
	    super.onStart();
		
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
    	
    	// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
    	// PLAYER_TYPE 0 go to it with the bind.
    	if ((!serviceBound) 
        		&& (!bindRequested)) {
    		bindRequested = true;
    		Intent startIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.audio.action.START", null, this, AudioService.class);
    		startIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
        	bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    	
    	// Each receiver is registered only when its field is null, and onStop unregisters it and
    	// nulls the field, so each registration has a matching unregister.
    	if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED");
        	filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED");
        	filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED");
        	filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			registerReceiver(audioReceiver, filter);
			}
    	}

    	// Listens for the ringtone service's result and error broadcasts.
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	
    	// Listens for the playlist manager's load, save, expand and error broadcasts;
    	// PlaylistManagerReceiver reacts to them.
    	if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, filter);
	        }
    	}
    	
    	// Refreshes the seek bar and title from the service if it is already bound.
    	updateSeekBar();
    }

	@Override
	protected void onStop() {
		super.onStop();
        
        // The playlist file is saved on stop only when no save or expand is already running in the
        // manager.
        if (playlistExpandable && !Audio305789_PlaylistManager.isSavingOrExpanding(this)) {
			// Re-save file only if we need to.
			savePlaylistFile();
        }
        
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// Unbinds even when only the bind request was made, and resets both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
        	serviceBound = false;
        	bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
    	}
    	
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
    	}
    	
    	if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
    	}
    	
    	// Cached view references are dropped so setTrackTitle and updateSeekBar look them up fresh
    	// after restart.
    	trackTitleView = null;

    	seekBar = null;
    	
    	// Also clears progressWhenReady, so a stale spinner request does not come back with the
    	// next menu.
    	stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// -1 means no toolbar color was extracted; then the media bar keeps its color and
		// applyThemeColors reads the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout mediaBar = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaBar != null) {
				mediaBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	public final void onItemSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
    		playTrackAt(position);
			eventName();
			getActivityTitleForAnalytics();
    	}
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// Every entry takes the list position as its item id, which onContextItemSelected reads
		// back.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
            	menu.setHeaderTitle(item.title);
            	// The track-info entry is added only when the item exists; the sound and share
            	// entries follow their flags.
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs phone service.
			if (ringtoneAllowed && hasPhoneService()) {
        		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
            if (notificationAllowed) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
            if (alarmAllowed) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareAllowed) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
    	}
	}
	
	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    private void applyThemeColors(int themeColor) {
    	// -1 reads the primary color from the toolbar_theme attribute, keeping the old value when
    	// the attribute is absent; any other value is used as given.
    	if (themeColor == -1) {
			final int playingColorResId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
			if (playingColorResId != 0) {
	            primaryColor = ThemeAttributes.getThemeColor(
	            		ThemeAttributes.getThemeStyle(this, playingColorResId));
			}
    	}
    	else {
			primaryColor = themeColor;
    	}

    	// secondaryColor falls back to primaryColor and is replaced by a blend of the theme style
    	// with primaryColor when the attribute exists.
    	secondaryColor = primaryColor;
    	
    	final int secondaryColorResId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
		if (secondaryColorResId != 0) {
            secondaryColor = ThemeAttributes.getBlendedColor( 
            		ThemeAttributes.getThemeStyle(this, secondaryColorResId),
            		primaryColor);
		}
    	
		// Buttons, title and times take primaryColor; the shuffle and repeat indicators take
		// secondaryColor until updateShuffleIcon and updateRepeatIcon tint them for the active
		// mode.
		ImageView buttonIcon = (ImageView)findViewById(R.id.play);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    	    
		buttonIcon = (ImageView)findViewById(R.id.pause);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView trackTitle = (TextView)findViewById(R.id.track_title);
	    if (trackTitle != null) {
	    	trackTitle.setTextColor(primaryColor);
	    }
	    			
	    TextView currentTime = (TextView)findViewById(R.id.time_current);
	    if (currentTime != null) {
	    	currentTime.setTextColor(primaryColor);
	    }

	    buttonIcon = (ImageView)findViewById(R.id.prev);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		buttonIcon = (ImageView)findViewById(R.id.next);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    buttonIcon = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);
	    if (buttonIcon != null) {
	    	buttonIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }
	    
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(primaryColor);
        }
    }
	   	
	private void setupAdapter() {
		if (recyclerView != null) {
			// The adapter is created once; later lists are swapped into it with setPlaylist, which
			// keeps the same adapter object.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305789));
        	}
			else {
	        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
        	}
        	
			// Restore last known scroll position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        	// "listIndex" is written by savePosition; 0 is used when nothing has been saved yet.
        	if (preferences != null) {
        		int lastScrollPosition = preferences.getInt("listIndex", 0);
        		if (layoutManager != null) {
	        		layoutManager.scrollToPosition(lastScrollPosition);
        		}
        	}
			
	    	// The first of setupAdapter or onServiceConnected to find both the list and the
	    	// service handles pendingRefresh and clears it.
	    	if (pendingRefresh && playlist != null && audioService != null) {
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

    			// Same rule as on connection: a stopped service, or one paused on another list,
    			// starts track 0.
    			if (audioService.isStopped()
    					|| audioService.isPaused() && (!isCurrentPlaylist)) {
					// Start the first track of the refreshed playlist.
    				playTrackAt(0);	    			
    	        }
	        	
	        	pendingRefresh = false;
	    	}	    	
    	}    	
    }

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Enum.valueOf returns a constant or throws for an unknown stored name, so the
			// fallback below is used only when settings is null.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
	        	
        // Fallback order is the local list, then the service, then OFF.
        if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	}
        	else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	}
        	else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
		return repeatMode;
	}
    
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
        if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	}
        	else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
        	}
        	else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
		return shuffleMode;
	}

    private void syncPlaylist(Playlist newPlaylist) {
    	if ((audioService != null) && (newPlaylist != null)) {
			// Without a service list, the new list is handed over unchanged; with one, its
			// position and playback state are carried over first.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {			
				Playlist.checkState();
				// A service list equal to ours needs no index carrying, only the state copy below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone and the service is not
					// updated.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's position over to the new playlist.
					int newStartIndex = servicePlaylist.getCurrentIndex();
					
					// The service's index is trusted only if it still points at the track the
					// service is playing. Example: it says 3 but that row holds another track; the
					// current item is then found at 5 in the new list and 5 becomes its current
					// index.
					if ((newStartIndex == -1)
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(newStartIndex), 
									audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Searches by item first and by uri if that fails; -1 from both leaves
							// the new list's index unchanged.
							newStartIndex = newPlaylist.indexOf(currentItem);
							if (newStartIndex == -1) {
								// As a last resort, match on the URL.
								newStartIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newStartIndex = -1;
						}
					}
					
					// Invalid indexes, including -1, are not applied.
					if (newPlaylist.isValidIndex(newStartIndex)) {
						newPlaylist.setCurrentIndex(newStartIndex);
					}
				}
				
				// Restore playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
	
			// Update the service with the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
	    }
	}
    
	private void expandPlaylist() {        
		// Registers a bare playlist with the manager, then asks it to expand the resource tracks
		// and save the result; the list comes back through a PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.EXPAND",
		        null, this.getApplicationContext(), Audio305789_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio305789/playlist_712940_672437_305789";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	// The skeleton passes through a static field of the manager, so it must be set before
    	// startService delivers the EXPAND intent.
    	Audio305789_PlaylistManager.setCurrentPlaylist(builder.build());
		
    	intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305789_track_files);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305789_track_titles);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305789_track_descriptions);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305789_track_types);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio305789_playlist.json");
		// SAVE_AFTER_EXPANDING true has the manager write "Audio305789_playlist.json", the file
		// that startLoadPlaylist reads.
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
	}
	
	private void savePlaylistFile() {
    	// Like expandPlaylist, the list goes through the manager's static field before the SAVE
    	// intent is started.
    	Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.SAVE",
    	        null, this, Audio305789_PlaylistManager.class);
    	intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio305789_playlist.json");
    	Audio305789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    /**
     * Reconciles cache records with files on disk and with the player state off the main thread;
     * it returns true when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheStatusTask extends AsyncTask {
    	@Override
    	protected final Object doInBackground(Object... params) {
    		boolean result;
    		
    		// Needs both a list and a bound cache service; otherwise it reports no change.
    		if (playlist != null && cacheService != null) {
    			boolean cachingEnabled = StorageUtils.isExternalStorageReadable();
    			boolean downloadNow = StorageUtils.isExternalStorageWritable();
    		
				if (audioService != null) {
	    			boolean isStreaming = playlist.isSamePlaylist(audioService.getPlaylist());
	    			// When another list is playing, streamItem is AudioItem.empty(), so no row
	    			// here counts as the streaming track.
	    			AudioItem streamItem = isStreaming ? audioService.getCurrentItem() : AudioItem.empty();
	    			int count = playlist.size();
	    			result = false;
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null) {
						    String url = item.uri;
							// Loops stop early once the task is cancelled, e.g. by onStop.
							boolean isItemStreaming = item.isSameTrack(streamItem);
							
							if (cacheService.contains(url)) {
								CacheItem cacheItem = cacheService.getItem(url);

								// A record marked complete whose file is gone, or whose storage is
								// unreadable, is marked incomplete.
								if (cacheItem.complete && !(cachingEnabled && isCacheFileAvailable(url))) {
									// Remove it from the cache.
									cacheService.setComplete(url, false);
									result = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued downloads restart only when storage is writable and the
								// item is cacheable and not live.
								if (downloadNow && itemState == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads.
									if (item.isCacheable() && !item.stream.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!isStreaming || !isItemStreaming)) {
									// Records still marked PLAYING or STREAMING for a track not
									// currently playing from this list are set to STOPPED.
									cacheService.setState(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track of the playing list is then marked STREAMING,
							// PLAYING or PAUSED from the service; other service states leave it as
							// is.
							if (isStreaming && isItemStreaming) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(url, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										cacheService.setState(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setState(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
	    			}
				}
				else {
	    			// Without the player service only the file-completeness check runs.
	    			int count = playlist.size();
	    			result = false;
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = playlist.getItem(i);
	    				if (item != null) {
	    					String url = item.uri;
	    					if (cacheService.contains(url)
	    							&& cacheService.getItem(url).complete
	    							&& !(cachingEnabled && isCacheFileAvailable(url))) {
    		    				// Remove it from the cache.
    							cacheService.setComplete(url, false);
    		    				result = true;
	    					}
	    				}
	    			}
    			}
    		}
    		else {
    			if (playlist != null) {
    				AudioCacheService service = cacheService;
    			}
    			result = false;
    		}
    		
    		// The Boolean is unboxed in onPostExecute.
    		return new Boolean(result);
    	}

    	@Override
    	protected final void onCancelled() {
    	}

    	@Override
    	protected final void onPostExecute(Object resultObject) {
    		Boolean result = (Boolean) resultObject;
    		// Rows redraw only when the task wasn't cancelled and reported a change.
    		if (!isCancelled() && result && recyclerView != null) {
				// Update the cache indicators.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		    	}
    		}
    	}
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	// SHUFFLE reorders the local list right away; SEQUENTIAL only changes the mode field.
    	if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
    	}
    	
		// The service's list gets the same mode, and a SHUFFLE also shuffles it unless it already
		// holds our tracks in order, or our list is null.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service copy is shuffled only when hasSameTracks says it is not in our play order,
			// so the same list is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
	        	       
    	updateShuffleIcon(shuffleMode);

		// Persist new playlist state.
		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		// Stored under "PLAYLIST_MODE", the key getShuffleMode reads; commit writes it before
		// returning.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}			
		}
		// Menu paths pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	// SHUFFLE keeps the current drawable and tints it primaryColor; every other mode
        	// resets the drawable and uses secondaryColor.
        	switch (shuffleMode) {
	        	case SEQUENTIAL:
		    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case SHUFFLE:
    				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    			break;
	        	default:
		    		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        		break;
        	}
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
        	// The service gets the mode through its setter; the local list's field is set
        	// directly.
        	audioService.setRepeatMode(repeatMode);
        }
    	if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        	        
        updateRepeatIcon(repeatMode);

		// Persist new playlist state.
		SharedPreferences settings = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
		// Stored under "REPEAT_MODE" for getRepeatMode.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}			
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}    
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	// ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
        	// primaryColor, OFF and others secondaryColor.
        	switch (repeatMode) {
	        	case OFF:
		    		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    		break;
	        	case ONE_TRACK:
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    		break;
	        	case ALL_TRACKS:
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
    				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        	default:
		    		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    		break;
        	}
        }
    }    

    private void updateModeIcons() {
    	// Called after connection so the icons reflect stored modes once the service is there.
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }

	private void playTrackAt(int trackIndex) {
		// The index is set first so the adapter highlights the right row and Play starts there.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// The adapter supplies the item; nothing is played when there is no adapter, no item at
		// that index or no service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // startIndex 0 and auto-play off are set on the service before the PLAY intent carries the
        // chosen TRACK_INDEX.
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
        	audioService.setAutoPlay(false);
        	
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Force the title view to be looked up again.
			trackTitleView = null;
        	// When not bound yet, the PLAY intent itself is used to bind; otherwise the seek bar
        	// refreshes at once.
        	if (!serviceBound) {
	        	bindRequested = true;
	    	    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);      
        	}
        	else {
        		updateSeekBar();
        	}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while audio plays from this list; otherwise play shows.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isCacheFileAvailable(String url) {
		// True when the cache service is bound, the URL is non-empty and the file at the service's
		// path for it exists.
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getPath(url)).exists();
    }

	private boolean differsFromLastHtml(String html) {
		// True for any non-null URL other than lastBadHtml. A null URL never counts as different.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private void setTrackTitle(String title) {
		// Every title change is kept in statusText, so it is saved even when the view isn't found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}
	
	private static String eventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setAsRingtone(int position, int ringtoneType) {
		// Check whether the external storage is available for read/write.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	// Setting a sound needs mounted external storage, a list, a valid position and a
	    	// non-live item; ringtones also need phone service. Each failure shows its own toast.
	    	if (playlist != null) {
	    		AudioItem item2 = null;
	    		if (playlist.isValidIndex(position)) {
	    			item2 = playlist.getItem(position);
	    		}
    			
    			if (item2 != null) {
    				// Live streams can't be used as sounds.
    				if (item2.stream.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				}
    				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// TYPE_RINGTONE is refused on devices without phone service; notification
						// and alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    				else {
			    		// The item, the playlist folder and the type go to SetRingtoneService,
			    		// which does the work in the background.
			    		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				        serviceIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_ITEM", item2);
				        serviceIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        serviceIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);	        
				        startService(serviceIntent);
    				}
				}
    			else {
    	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
			}
    		else {
    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
    	else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage,
    						getTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
		}
    }
	
	private String getTypeName(int type) {
		String name;
		// Maps the three RingtoneManager types to their display names; any other value throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+ type);
		}
		return name;
	}
	
	private void startRefreshAnimation() {
    	// Without the menu item yet, the request is stored in progressWhenReady and
    	// onCreateOptionsMenu applies it.
    	if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			// Start it once the menu item is available.
			progressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clearing the flag also cancels a spinner requested before the menu existed.
		progressWhenReady = false;
	}
			
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		// The request is stored first so onActivityResult can resume it after the settings screen.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
	    				// Both buttons share one listener and are told apart by which; any answer
	    				// other than positive drops the request.
	    				switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Open the Write Settings screen; the result arrives in onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the write-settings page for this app's
								// package.
								intent.setData(Uri.parse("package:com.bravenix.viavallen.ayah.the.best.lagu.via.vallen"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);								
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}	
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		// Stored so onRequestPermissionsResult and the rationale dialog use the same request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
	    
        // Without permission the user sees a rationale first when Android suggests one, otherwise
        // the system prompt; the answer arrives in onRequestPermissionsResult with the same
        // request code.
        if (ContextCompat.checkSelfPermission(this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showPermissionDialog(getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener() {
        					@Override
        					public final void onClick(DialogInterface dialog, int which) {
        	    				switch (which) {
        	    					case DialogInterface.BUTTON_NEGATIVE:
	        							pendingRequestCode = -1;
	        							pendingRingtoneType = -1;
	        							break;
		    						case DialogInterface.BUTTON_POSITIVE:
		    							// Uses pendingRequestCode, which still holds this request
		    							// unless a cancel cleared it first.
		    							ActivityCompat.requestPermissions(Audio305789.this,
		    									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    									pendingRequestCode);
		    							break;
	        						default:
	        							pendingRequestCode = -1;
	        							pendingRingtoneType = -1;
	        							break;
        						}	
        					}
        				},
        				new DialogInterface.OnCancelListener() {
        					@Override
        					public final void onCancel(DialogInterface dialog) {
        						pendingRequestCode = -1;
        						pendingRingtoneType = -1;
        					}
        				});
            } 
            else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } 
        else {
            // Permission has already been granted.
        	switch (requestCode) {
        		// Already granted: the sound is set at once and the pending fields are cleared.
        		case REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
        			setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION:
        			setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
    				break;
        		case REQUEST_CODE_WRITE_SETTINGS_ALARM:
        			setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
    				break;
        		default:
        			break;
        	}
        	
        	// Reset pending operation.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
        }
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no runtime write-settings access, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Ringtones are only offered unless the phone type is explicitly NONE.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void savePosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					
					// Also persist the track position.
	    			if (playlist != null) {
	    				// The playback state name and current index are saved with the scroll
	    				// position in the same commit.
	    				editor.putString("playerState", playlist.playbackState.name());
	    				editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
					editor.commit();
				}
			}
		}
	}

	private void startLoadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.action.LOAD",
		        null, this, Audio305789_PlaylistManager.class);
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio305789_playlist.json");
		// maxAge travels as a long in milliseconds, e.g. 86,400,000 for one day.
		intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}
	
	// Clears the running track info lookup and its pending item.
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	// New track info fields show from the top of the dialog.
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// Removes the "getting track info" progress dialog; safe to repeat.
	void dismissRefreshDialog() {
		removeDialog(DIALOG_PROGRESS);
	}

	void postTrackInfo(final AudioItem itemUrl, final StreamInfo status) {
		// Clears the lookup fields before posting, so a later DIALOG_PROGRESS starts a new task.
		trackInfoTask = null;
		gettingTrackItem = null;
	
		if (handler != null) {
			// Posting through the main-thread handler lets a task callback call this from
			// elsewhere; the order inside (remove progress, fill fields, reset scroll, show info)
			// is what onPrepareDialog expects.
			handler.post(new Runnable() {
				@Override
    			public final void run() {
    				removeDialog(DIALOG_PROGRESS);
    				setTrackInfo(itemUrl, status);
					
					// Scroll to top.
    				trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
					showDialog(DIALOG_TRACK_INFO); 
					
					differsFromLastHtml(itemUrl.uri);
    			}
			});
		}
	}
		
	private void setTrackInfo(AudioItem itemUrl, StreamInfo status) {
    	// StreamInfo.empty() marks "no stream details". The title is then used alone and an
    	// empty shoutcast text hides that whole section.
    	if (status != null && status != StreamInfo.empty()) {
	        // Sections are joined with the platform line separator.
	        String line = System.getProperty("line.separator");
	        
	        if (status.getSongTitle().length() > 0) {
	        	// Example: item title "Radio" and song title "Tune" give "Radio", a blank line,
	        	// then "Tune".
	        	trackInfoTitle = itemUrl.title + line + line + status.getSongTitle();
	        }
        	else {
        		trackInfoTitle = itemUrl.title;
        	}
	        
	        // Non-zero online shows the online status string, 0 the offline one.
	        String shoutcastStatus = status.online != 0 ? 
	        		getString(R.string.metadata_status_online) : 
	        		getString(R.string.metadata_status_offline);
			
			// Builds five lines: status, current and unique listeners, peak listeners, max
			// listeners and bitrate.
			trackInfoShoutcast = shoutcastStatus + line 		        
				+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + line
				+ getString(R.string.metadata_peak_listeners, status.peakListeners) + line
				+ getString(R.string.metadata_max_listeners, status.maxListeners) + line
				+ getString(R.string.metadata_bitrate, status.bitrate);
		}
		else {
	        trackInfoTitle = itemUrl.title;
	        trackInfoShoutcast = "";
		}  
		
		// Artist, album and year are blanked so their sections hide; the description comes from
		// the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemUrl.description;
	}
		
	private void showPermissionDialog(String statusMessage, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the cancel listener covers back presses and outside
		// taps.
		new AlertDialog.Builder(this)
				.setMessage(statusMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the shown one instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
		    	toast.setText(message);
		    	toast.show();
			}
		}
	}
    
    private void updateSeekBar() {
		// The seek bar is looked up each time because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	// Only a service playing this list enables the bar; otherwise it is disabled and its
	    	// listener is not set.
	    	if ((audioService != null) && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
		            // The bar's max is the duration, so progress values are positions in the same
		            // unit.
		            seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when its view reference was cleared, e.g. by
					// playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
			            seekBar.setProgress(progress);
			            setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
		            
		            int duration = audioService.getDuration();
		            if (duration != -1) {
			            setTotalTime(TimeFormatter.format(duration));
		            }
		            else {
		            	setTotalTime("0:00");
		            }
					
					// Start the timer for seek bar updates.
					if (audioService.isPlaying()) {
		    			// Starts the one-second progressUpdater loop, which ends when playback
		    			// stops.
		    			seekBar.postDelayed(progressUpdater, 1000L);
		        	}
				}
				else {
					seekBar.setProgress(0);
				}		
				
				// Only changes made by the user seek the track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						// User drags seek only while this list plays; the time text follows the
						// drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
		
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}
		
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				
				// Buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
	    	}
	    	else {
	    		seekBar.setEnabled(false);
	    	}
    	}
	}
    
    private boolean isPlayingThisPlaylist() {
    	// True when the service's list is the same playlist as ours; the checks of many actions
    	// depend on it.
    	return (audioService != null)
    			&& (playlist != null) 
    			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!"com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }
    
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Computed before the list is replaced: the service is updated only when it has no
    		// list or holds the same playlist as ours.
    		boolean updateService = ((audioService != null)
    							&& ((audioService.getPlaylist() == null)
    									|| audioService.getPlaylist().isSamePlaylist(playlist)));
    		
    		// A loaded list takes the stored modes, is synced with the service, shown, saved back
    		// to the file, and refreshes the seek bar and pause blink.
    		if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist newPlaylist = Audio305789_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				
    		    	// syncPlaylist runs before setupAdapter so the adapter shows the carried-over
    		    	// current index.
    		    	syncPlaylist(playlist);
					setupAdapter();
					updateModeIcons();
					
					// Persist any new settings to the file.
					savePlaylistFile();

					// Hands the service the new object only when updateService allowed it.
					if (updateService) {					
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
		            
		            // The blink starts again if the service is paused on this list.
		            if ((audioService != null) && isPlayingThisPlaylist()
		            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						pauseBlink();
		            }
		        }
    		}
    		else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// A missing or too old file falls back to a full expansion.
    			expandPlaylist();
    		}
    		else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			// Expanded lists go through the same steps as loaded ones except the save, which
    			// SAVE_AFTER_EXPANDING already made, and the seek bar refresh.
    			Playlist newPlaylist = Audio305789_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				
    		    	syncPlaylist(playlist);
					setupAdapter();
					updateModeIcons();

					if (updateService) {					
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
		        }
    			
    			// The spinner stops even when no list was delivered.
    			stopRefreshAnimation();
    		}
    		else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do.
    		}
    		else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio305789.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status string is turned into PlaylistStatus with valueOf; only
        		// ERROR_EXPANDING changes anything.
        		String result = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS");
        		if (result != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(result);
	        		switch (status) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Only mirrors the service state in the UI while it plays this playlist.
		@Override
	    public void onReceive(Context context, Intent intent) {
			// Broadcasts from a service playing another list are dropped, so this screen's
			// controls stay idle.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATE");
				intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
    			// State names must match AudioService.PlaybackState constants.
    			switch (AudioService.PlaybackState.valueOf(newState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
            			resetBlink();
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
						setCurrentTime("0:00");
						break;
					// Stopped resets bar and buttons and blanks the title unless it already shows
					// no_track.
					case Stopped:
						resetSeekBar();
			            updatePlayPauseButtons(false);
	            		resetBlink();
	            		if (statusText != null
	            				&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
	            		}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// Paused keeps the position but starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						pauseBlink();
						break;
					default:
						break;
				}
    			
    			// Update the adapter and let it figure out the styles.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			// Every state change redraws rows so the adapter can restyle the current one.
    			if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		    	}
			}
			else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position updates the bar and text without asking the service.
					int seekPosition = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
		    		setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title is not already no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// Hide status string if playback is stopped.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
            				&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				
                setTrackTitle(text);
			}
			else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
    		else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR".equals(action)) {
    			// Service errors replace the title text; a missing message leaves it as is.
    			String errorMessage = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    				setTrackTitle(errorMessage);
    			}
    		}
    	}
    }
}
