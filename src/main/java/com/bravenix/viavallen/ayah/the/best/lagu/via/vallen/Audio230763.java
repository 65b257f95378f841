/*
 * Shows a playlist of audio tracks in a RecyclerView with a controls bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and times), and drives playback by binding to AudioService and
 * sending it intents built from the service's own action strings. The playlist is built straight
 * from resource arrays, or, when its tracks are expandable, comes from Audio230763_PlaylistManager
 * through LOAD, EXPAND and SAVE intents whose results return as broadcasts. Player state returns
 * through AudioServiceReceiver, which changes the screen only while the service is playing this
 * screen's playlist. Shuffle and repeat modes live in a shared preferences file and are re-read
 * whenever a decision depends on them. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so every broadcast reaction happens between those two
 * calls.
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

public class Audio230763 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra keys shared with AudioService and AudioCacheService: the track index for a play
     * request, the player type, the URI to cache, whether a download should start playback, and
     * the seek position carried by POSITION_CHANGED broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY";
    private static final String EXTRA_SEEK_POSITION = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.SEEK_POSITION";
    /**
     * Keys in the PREFS_NAME preferences file holding the ShuffleMode and RepeatMode enum names;
     * loadShuffleMode and loadRepeatMode parse them back with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it while
     * the dialog shows, and onPrepareDialog scrolls back to it; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * -1 means no accent theme chosen yet; onCreate then fills it from ThemeUtils. It feeds the
     * theme name used as fallback share text.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog is meant to be visible. OK and cancel clear it, it survives
     * recreation through the saved bundle, and onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Background lookup behind the "getting info" dialog. Cancelling that dialog or destroying the
     * activity cancels it and nulls this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info was requested. It must be set before showDialog(DIALOG_GETTING_INFO),
     * because onPrepareDialog reads it to choose and start a lookup; it is saved as a Parcelable
     * so a rotation during the lookup restarts it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Text sections of the track-info dialog, written by showTrackInfo and read by
     * onPrepareDialog; a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Evaluates to "audio_event".
     */
    private static final String ANALYTICS_EVENT = "Audio".toLowerCase() + "_event";
    private static final String PREFS_NAME = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity";
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    private static boolean firstLaunch = true;
    /**
     * The refresh action item. It is non-null only when onCreateOptionsMenu kept the refresh item,
     * so the progress methods test it before swapping its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist has expandable
     * tracks and survives recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Keys in the activity's own getPreferences(0) file, separate from PREFS_NAME, holding the
     * first fully visible row, the playlist's playback state name and its current index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * True when the track resources hold expandable entries, so the playlist comes from the
     * playlist manager and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for an onCreate without a saved bundle; the first point where both the playlist
     * and the service exist uses it to start track 0, then clears it.
     */
    private boolean needsPlaylistRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. When the bound service already holds the same playlist, the
     * service's instance replaces it so both share the current index and state.
     */
    private Playlist playlist;
    private int controlsBackgroundColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; state handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Sound request waiting on a permission: the code is 1, 2 or 3 for ringtone, notification or
     * alarm, and the arg is the track index; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Replaced from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheRef;
    /**
     * One toast is reused, so a new message replaces the shown text instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the controls, starting as partly transparent white; applyThemeColors
     * recomputes both, and the indicators use the inactive one for their off state.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested is true from bindService until onStop, so onStart does not bind twice
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected. It stays set after onStop unbinds and is nulled
     * only in onDestroy, so every use checks for null.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Switches for the context menu's sound and share entries. populateContextMenu adds an entry
     * only when its switch is on, and onContextItemSelected tests it again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Cache-state pass cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Visibility the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread that
     * built the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState find its child views through it.
     */
    private View trackInfoView;
    /**
     * URI compared by isNewBadHtml to decide whether a live stream gets a remote info lookup; it
     * is volatile because lookup code may touch it from another thread, and it survives recreation
     * in the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Connection to AudioService. On connect it takes the service, syncs the seek bar and blink
     * state, reconciles the two playlists and refreshes the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder holding the service, or the cast fails.
            Audio230763.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before updateSeekBar runs, because updateSeekBar enables the bar
            // only when the service is playing this playlist.
            Audio230763.this.serviceBound = true;
            Audio230763.this.updateSeekBar();
            // A service reconnected while paused starts the blinking current time, just as a
            // Paused broadcast would.
            if (Audio230763.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio230763.this.blinkTimer != null) {
                    Audio230763.this.blinkTimer.start();
                }
            }
            // Three outcomes: the service holds the same non-empty playlist, so the screen adopts
            // the service's instance; the service holds no playlist or an empty one, so it is
            // given the screen's; the service holds a different non-empty playlist, so neither
            // side changes.
            if (Audio230763.this.playlist != null && Audio230763.this.audioService != null) {
                Playlist servicePlaylist = Audio230763.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio230763.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio230763.this.playlist = servicePlaylist;
                        Audio230763.this.audioService.startIndex = 0;
                        Audio230763.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio230763.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio230763.this.audioService.setPlaylist(Audio230763.this.playlist);
                    Audio230763.this.audioService.startIndex = 0;
                    Audio230763.this.audioService.setAutoPlay(false);
                }
                // needsPlaylistRefresh is true only when onCreate ran without a saved bundle. The
                // first successful bind of a fresh launch therefore starts track 0, under the
                // condition setupPlaylistAdapter uses. The flag is cleared so later rebinds after
                // onStop/onStart do not restart playback.
                if (Audio230763.this.needsPlaylistRefresh) {
                    if (Audio230763.this.audioService.isStopped() || Audio230763.this.audioService.isPaused() && !Audio230763.this.playlist.isSamePlaylist(Audio230763.this.audioService.getPlaylist())) {
                        Audio230763.this.playTrackAt(0);
                    }
                    Audio230763.this.needsPlaylistRefresh = false;
                }
            }
            // Indicators are drawn from the saved preferences rather than from either playlist.
            Audio230763.this.updateShuffleIndicator(Audio230763.this.loadShuffleMode());
            Audio230763.this.updateRepeatIndicator(Audio230763.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio230763.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it loads this screen's cache index file, and on
     * disconnect it drops the pending cache reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio230763.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio230763.this.cacheServiceBound = true;
            Audio230763.this.audioCacheService.loadCache("Audio230763_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio230763.this.cacheServiceBound = false;
            Audio230763.this.pendingCacheRef = null;
        }
    };

    // Blinks the current time while playback is paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time text between visible and invisible, so it shows on
            // every other tick; callers that stop the timer also force it visible.
            if (Audio230763.this.currentTimeView != null) {
                if (Audio230763.this.blinkOn) {
                    Audio230763.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio230763.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio230763.this.blinkOn = !Audio230763.this.blinkOn;
            }
        }
    });

    /**
     * Receiver registered in onStart for the ringtone-set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts. Nothing happens unless the service is playing this screen's
     * playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio230763.this.isPlayingThisPlaylist()) {
                String stringExtra;
                if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATE");
                    intent.getIntExtra(Audio230763.EXTRA_PLAYER_TYPE, 0);

                    // valueOf throws on a missing or unknown state name, so the service must send
                    // the exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (state) {
                        // Preparing a new track shows its now-playing text, shows the pause
                        // button, stops the blink and resets the position display to 0:00.
                        case Preparing:
                            if (Audio230763.this.audioService != null) {
                                String currentTitle = Audio230763.this.audioService.getNowPlayingText();
                                Audio230763.this.setTrackTitle(currentTitle);
                            }
                            Audio230763.this.updatePlayPauseButtons(true);
                            if (Audio230763.this.blinkTimer != null && Audio230763.this.currentTimeView != null) {
                                Audio230763.this.blinkTimer.stop();
                                Audio230763.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio230763.this.seekBar != null) {
                                Audio230763.this.seekBar.setProgress(0);
                            }
                            Audio230763.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio230763.this.seekBar == null) {
                                // onStop nulls the seekBar field, so a Stopped broadcast after a
                                // restart looks the view up again before resetting it.
                                Audio230763.this.seekBar = (SeekBar) Audio230763.this.findViewById(R.id.seekbar);
                            }
                            if (Audio230763.this.seekBar != null) {
                                Audio230763.this.seekBar.setProgress(0);
                            }
                            Audio230763.this.setCurrentTimeText("0:00");
                            Audio230763.this.updatePlayPauseButtons(false);
                            if (Audio230763.this.blinkTimer != null && Audio230763.this.currentTimeView != null) {
                                Audio230763.this.blinkTimer.stop();
                                Audio230763.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title unless the title already reads
                            // no_track, so that message stays visible.
                            if (Audio230763.this.statusText != null && !Audio230763.this.statusText.equals(Audio230763.this.getString(R.string.no_track))) {
                                Audio230763.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reloads duration and position and restarts the
                            // one-second progress loop while playing.
                            Audio230763.this.updateSeekBar();
                            Audio230763.this.updatePlayPauseButtons(true);
                            if (Audio230763.this.blinkTimer != null && Audio230763.this.currentTimeView != null) {
                                Audio230763.this.blinkTimer.stop();
                                Audio230763.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking current time.
                            Audio230763.this.updatePlayPauseButtons(false);
                            if (Audio230763.this.blinkTimer != null) {
                                Audio230763.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the adapter can show the new
                    // state for the current track.
                    RecyclerView.Adapter adapter = Audio230763.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as getDuration, which sets the seek bar's
                    // maximum, so it can be applied to the bar directly.
                    if (Audio230763.this.seekBar != null) {
                        int position = intent.getIntExtra(Audio230763.EXTRA_SEEK_POSITION, 0);
                        Audio230763.this.seekBar.setProgress(position);
                        Audio230763.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while the service reports
                    // Stopped becomes blank, unless the title already reads no_track; for example
                    // "Song A" arriving after a stop leaves an empty title.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio230763.this.getString(R.string.no_track);
                    } else if (Audio230763.this.audioService != null && Audio230763.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio230763.this.statusText != null && !Audio230763.this.statusText.equals(Audio230763.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio230763.this.setTrackTitle(stringExtra);
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line; a broadcast without a message changes
                    // nothing.
                    stringExtra = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio230763.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track states into line with the player
     * and returns a Boolean saying whether anything changed, so onPostExecute redraws rows only
     * when needed. It works on the activity held in its activity field.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Object> {
        Audio230763 activity;

        CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            AudioItem currentItem;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            } else {
                // Storage readability decides whether a cached file may keep its complete mark;
                // writability decides whether queued downloads are started.
                boolean keepCached = StorageUtils.isExternalStorageReadable();
                boolean downloadQueued = StorageUtils.isExternalStorageWritable();
                if (this.activity.audioService != null) {
                    // Only when the service plays this playlist is its current item used;
                    // otherwise an empty item stands in, so no row counts as the current track.
                    boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on every step so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        String uri;
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean sameAsCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A complete mark is kept only when storage is readable and the
                                // file at the cache path exists; for example a complete entry
                                // whose file was deleted is reset to incomplete and counts as a
                                // change.
                                boolean keepAnyway = keepCached && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists();
                                if (cacheItem.complete && !keepAnyway) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only for cacheable, non-live
                                // items and only when storage is writable.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.stream.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !sameAsCurrent)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisList && sameAsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service bound, only stale complete marks are cleared;
                    // playback marks are left alone.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                boolean keepAnyway = keepCached && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists();
                                if (cacheItem.complete && !keepAnyway) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass or one that changed nothing leaves the list as it is.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results: loaded or expanded lists replace this screen's list, a
     * list that could not be loaded triggers an expand, and an expand error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false when no service is bound
                // or the service holds a different playlist, and true when the service holds this
                // one or no playlist at all.
                boolean playingThisList = true;
                if (Audio230763.this.audioService == null || Audio230763.this.audioService.getPlaylist() != null && !Audio230763.this.audioService.getPlaylist().isSamePlaylist(Audio230763.this.playlist)) {
                    playingThisList = false;
                }
                Playlist.RepeatMode repeatMode = Audio230763.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230763.this.loadShuffleMode();
                // The loaded list is read from the manager's static current-playlist holder rather
                // than from the intent.
                Playlist curPlaylist = Audio230763_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    Audio230763.this.playlist = curPlaylist;
                    // Saved modes override whatever the loaded file held, so the user's last
                    // choice wins.
                    Audio230763.this.playlist.repeatMode = repeatMode;
                    Audio230763.this.playlist.shuffleMode = shuffleMode;
                    Audio230763.this.syncServicePlaylist(Audio230763.this.playlist);
                    Audio230763.this.setupPlaylistAdapter();
                    Audio230763.this.updateShuffleIndicator(Audio230763.this.loadShuffleMode());
                    Audio230763.this.updateRepeatIndicator(Audio230763.this.loadRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    Audio230763.this.savePlaylist();
                    if (playingThisList) {
                        Audio230763.this.audioService.setPlaylist(Audio230763.this.playlist);
                        Audio230763.this.audioService.startIndex = 0;
                    }
                    Audio230763.this.updateSeekBar();
                    // A service already paused on this list gets the blinking time right away,
                    // without waiting for the next state broadcast.
                    if (Audio230763.this.audioService != null && Audio230763.this.isPlayingThisPlaylist() && Audio230763.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio230763.this.blinkTimer != null) {
                            Audio230763.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built again by expanding the track
                // resources.
                Audio230763.this.expandPlaylist();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the list is not saved here, because expandPlaylist
                // asks the manager to save after expanding.
                boolean playingThisList = true;
                if (Audio230763.this.audioService == null || Audio230763.this.audioService.getPlaylist() != null && !Audio230763.this.audioService.getPlaylist().isSamePlaylist(Audio230763.this.playlist)) {
                    playingThisList = false;
                }
                Playlist.RepeatMode repeatMode = Audio230763.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230763.this.loadShuffleMode();
                Playlist curPlaylist = Audio230763_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    Audio230763.this.playlist = curPlaylist;
                    Audio230763.this.playlist.repeatMode = repeatMode;
                    Audio230763.this.playlist.shuffleMode = shuffleMode;
                    Audio230763.this.syncServicePlaylist(Audio230763.this.playlist);
                    Audio230763.this.setupPlaylistAdapter();
                    Audio230763.this.updateShuffleIndicator(Audio230763.this.loadShuffleMode());
                    Audio230763.this.updateRepeatIndicator(Audio230763.this.loadRepeatMode());
                    if (playingThisList) {
                        Audio230763.this.audioService.setPlaylist(Audio230763.this.playlist);
                        Audio230763.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager holds no playlist, so a failed
                // expand does not leave it spinning.
                Audio230763.this.hideRefreshProgress();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws on an unknown status name. Only ERROR_EXPANDING has a
                        // reaction: it ends the refresh spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio230763.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public Audio230763() {
    }

    // Hands the given playlist to the audio service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new list exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist prev = this.audioService.getPlaylist();
            if (prev != null) {
                Playlist.checkState();
                // The index is carried over only when the service's list differs from this
                // screen's current list. A different playlist stops the method before setPlaylist,
                // so the service keeps what it is playing.
                if (!prev.isEqualTo(this.playlist)) {
                    if (!prev.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The previous list's own index is used when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI; -1 means it was not found.
                    int oldIndex = prev.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.isSameTrack(prev.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's playback state so rows draw the right state
                // right away.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies a repeat mode to the service, this playlist and the indicator, then saves its name
     * with a synchronous commit; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never returns null and throws on an
     * unknown name, so the playlist and service fallbacks are reached only if getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
            // active tint, and ALL_TRACKS the plain icon in the active tint; the last color filter
            // set wins.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE changes only the tint and keeps whatever icon the button already shows.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the indicator
     * and saves the mode name. Switching to SHUFFLE reshuffles this playlist every time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when it does not have the same tracks
            // as this screen's list, or when this screen has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(this.playlist != null ? servicePlaylist.hasSameTracks(this.playlist) : false)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state and current index. No fully
     * visible row gives -1, stored as 0, so setupPlaylistAdapter scrolls to the top.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control tints from a color, where -1 means use the toolbar theme. Because -1 is
     * opaque white as an int, an opaque white argument also takes the theme path. The inactive
     * tint is blended from the toolbar theme and the active tint, and stays equal to the active
     * tint when no toolbar theme is found.
     */
    private void applyThemeColors(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTintColor = ThemeAttributes.getThemeColor(ThemeAttributes.getThemeStyle(this, themeId));
            }
        } else {
            this.activeTintColor = color;
        }
        this.inactiveTintColor = this.activeTintColor;
        themeId = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTintColor = ThemeAttributes.getBlendedColor(ThemeAttributes.getThemeStyle(this, themeId), this.activeTintColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // later give the active one to modes that are on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent starts, because
     * the intent carries only the file name and the manager reads the list from that holder.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.SAVE", null, this, Audio230763_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230763_playlist.json");
        Audio230763_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. A phone type of none means a
        // device without a phone, where ringtones are not offered.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These setters look their view up once and cache it; onStop nulls only the title view and
     * seek bar, so those two are looked up again after a restart.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the saved state even
     * when the title view does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT;
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's playlist
     * is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Shows a spinner in place of the refresh item. If the menu has not been built, the request is
     * remembered and onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any remembered request so a later menu build does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230763_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The share item is shown as an action with an icon when sharing is on, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Inflates the controls, wires their clicks, sets up the list, restores saved state, then gets
     * the playlist: from the manager if it is still busy, by a LOAD request if the tracks are
     * expandable, or built directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio230763_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden so the layout does not keep space for
            // missing controls.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Fields already set are kept; otherwise each control is found by id, and a missing
        // control is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view must exist in the layout; the calls below would throw otherwise.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeUtils.getDefaultTheme(this);
        }
        boolean gettingTrackInfo = false;
        // Restores track-info and menu state; a restored title is shown again at once.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress or a dialog on screen both count as getting track info, which
            // lowers the playlist's age limit below.
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity does not restart playback; only a fresh start lets the first bind
        // or adapter setup play track 0.
        this.needsPlaylistRefresh = bundle == null;
        // The manager is still working from an earlier request, so no new one is sent and its
        // broadcast will deliver the list. Expandability is computed only on a fresh start,
        // because a recreated activity restored it from the bundle.
        if (Audio230763_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                boolean expandable;
                if (Playlist.hasExpandableTracks(this, R.array.Audio230763_track_types, R.array.Audio230763_track_files)) {
                    expandable = true;
                } else {
                    expandable = false;
                }
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }
            if (Audio230763_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio230763_track_types, R.array.Audio230763_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is passed as the playlist file's maximum age. It
                // drops to 0 while a track-info lookup or dialog is being restored.
                long ageLimit = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    ageLimit = 0;
                }
                loadPlaylist(ageLimit);
            } else {
                // Builds the fixed list straight from the resource arrays with the saved shuffle
                // and repeat modes; the owner class name ties the list to this activity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio230763/playlist_712940_672437_230763";
                builder = builder.loadFromResources(this, R.array.Audio230763_track_files, R.array.Audio230763_track_titles, R.array.Audio230763_track_descriptions, R.array.Audio230763_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // The service is not yet bound during onCreate, so this call only sets up the
                // adapter and scroll position; autoplay waits for onServiceConnected.
                setupPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so the dialog is not shown again
                        // after the activity is recreated.
                        Audio230763.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio230763.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog builds it fresh and onPrepareDialog starts a new
                        // lookup. With no task running the dialog just closes.
                        if (Audio230763.this.trackInfoTask != null) {
                            Audio230763.this.trackInfoTask.cancel(true);
                            Audio230763.this.trackInfoTask = null;
                            Audio230763.this.pendingTrackInfoItem = null;
                            Audio230763.this.removeDialog(Audio230763.DIALOG_GETTING_INFO);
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
    protected void onDestroy() {
        // Stopping the blink and cancelling the lookup keeps their callbacks from running against
        // a destroyed activity.
        super.onDestroy();
        // A paused screen's blink keeps posting to the main looper until it is stopped.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog's scroll offset is read from its
     * ScrollView only while the dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (this.pendingTrackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outstate.putString("LastBad7Html", this.lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outstate.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", this.trackInfoTitle);
        outstate.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outstate.putString("TrackInfoArtist", this.trackInfoArtist);
        outstate.putString("TrackInfoYear", this.trackInfoYear);
        outstate.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", this.trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outstate.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start cycle and registers the three receivers; all of this
     * is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes this disables the seek bar, because no service is playing this
        // list yet.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters receivers and drops views cached across restarts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio230763_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // A live or pending connection is unbound. The audioService reference itself is kept
        // until onDestroy.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulling these makes updateSeekBar and setTrackTitle look the views up again, and ends
        // any running progress loop, which stops when seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // -1 means no swatch, so the controls keep their background while the title color still
        // reaches applyThemeColors.
        if (swatchRgb != -1) {
            this.controlsBackgroundColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to rebuild the list from the track resources. An empty list with the saved
     * modes is placed in the manager's holder first, the intent carries resource ids rather than
     * data, and the manager is told to save the result. The spinner runs until an EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio230763_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio230763/playlist_712940_672437_230763";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio230763_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230763_track_files);
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230763_track_titles);
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230763_track_descriptions);
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230763_track_types);
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230763_playlist.json");
        expandIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * For the info dialog it fills every section; for the progress dialog it starts the right
     * lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows track_has_no_title; the other sections are
                    // hidden instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Only when a description is shown is the saved scroll restored, and it is
                        // posted so it runs after the dialog has laid out its content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio230763.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a remote lookup only when their URI differs from lastBadHtml;
                // otherwise the dialog opens with empty stream info.
                if (item.stream.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio230763LoadCallback(this, item));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio230763TrackInfoCallback callback = new Audio230763TrackInfoCallback(this, item);
                    // Asset tracks are read through an AssetFileDescriptor, and other tracks
                    // through their URI by the local task.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist.folder;
                            // The playlist folder prefixes the asset name: folder "tracks" and uri
                            // "a.mp3" give "tracks/a.mp3", while a null or empty folder uses
                            // "a.mp3" alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // A missing asset clears the lookup and posts a runnable for the item,
                            // so the progress dialog is not left open.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio230763ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        this.trackInfoTask = localTask;
                        localTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else if (this.handler != null) {
                // Opening the progress dialog with no track requested posts the error runnable.
                this.handler.post(new Audio230763ErrorRunnable(this));
            }
        }
    }

    /**
     * Callback results may arrive off the main thread. All UI work is posted to the handler
     * created with the activity, and the task references are cleared first.
     */
    // Clears the running track info lookup and its pending item.
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // New track info fields show from the top of the dialog.
    void updateTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    // Removes the "getting track info" progress dialog; safe to repeat.
    void dismissRefreshDialog() {
        removeDialog(DIALOG_GETTING_INFO);
    }

    /**
     * Clears the lookup references at once, then on the handler's thread removes the progress
     * dialog, builds the dialog text and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final StreamInfo streamInfo = info;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String titleToShow;
                    Audio230763.this.removeDialog(Audio230763.DIALOG_GETTING_INFO);
                    // No stream info gives just the track title and an empty stats section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio230763.this.trackInfoTitle = audioItem.title;
                        Audio230763.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A live song title is added after a blank line, for example "Radio One",
                        // two line separators, then "Song A"; an empty song title leaves the track
                        // title alone.
                        if (streamInfo.getSongTitle().length() > 0) {
                            titleToShow = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            titleToShow = audioItem.title;
                        }
                        Audio230763.this.trackInfoTitle = titleToShow;
                        // Stats are one line each: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, built from the string resources.
                        Audio230763.this.trackInfoShoutcast = new StringBuilder().append(streamInfo.online != 0 ? Audio230763.this.getString(R.string.metadata_status_online) : Audio230763.this.getString(R.string.metadata_status_offline)).append(separator).append(Audio230763.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator).append(Audio230763.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator).append(Audio230763.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator).append(Audio230763.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    }
                    // Artist, album and year are set to empty, so those sections stay hidden for
                    // every lookup that ends here.
                    Audio230763.this.trackInfoArtist = "";
                    Audio230763.this.trackInfoAlbum = "";
                    Audio230763.this.trackInfoYear = "";
                    Audio230763.this.trackInfoDescription = audioItem.description;
                    Audio230763.this.trackInfoScrollY = 0;
                    Audio230763.this.showingTrackInfo = true;
                    Audio230763.this.showDialog(Audio230763.DIALOG_TRACK_INFO);
                    Audio230763.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The menu item id carries the track index and the group id the action: 1 to 3 set a sound, 4
     * shares, 6 opens track info, 11 to 13 and 19 handle the cache, 14 and 15 play, and 16 to 18
     * pause, stop or rewind. Known groups return true even when their switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Writing system settings is checked first; setSoundWithPermission then
                        // checks the storage permission. Without the settings right a dialog asks
                        // for it, and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                String str = shareText.length() == 0 ? getString(R.string.listening_to, ThemeUtils.getThemeName(this, this.accentColor)) : shareText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.stream.isLiveStream();
                            // The item must be set before showDialog, since onPrepareDialog reads
                            // it to start the lookup.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLiveStream()) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay on, so
                            // the track plays when it is ready.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent startCacheIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startCacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(startCacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Same as group 11 with autoplay off: the track is only added to
                                // the cache.
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent addToCacheIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            addToCacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            addToCacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(addToCacheIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the current track of this playlist while the
                    // service plays it.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Rewinding seeks the service to 0 only for this list. The track's download
                        // is put first (started) either way when the cache service is bound. Rows are redrawn
                        // only if something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(this.playlist.getItemUri(index), false, false);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.download(this.playlist.getItemUri(index), false, false);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent starts the service to do it.
                                this.audioCacheService.deleteCached(audioItem.uri);
                                break;
                            }
                            Intent startIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(startIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sends a LOAD request for the saved playlist file together with an age limit in milliseconds;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230763.PlaylistManager.action.LOAD", null,
                this, Audio230763_PlaylistManager.class);
        loadIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230763_playlist.json");
        loadIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds share text from a track. A title with extras gives "Title (album, artist, year)" with
     * only the present parts, for example "Song (Album A, 2001)" when the artist is empty. A
     * remote track adds a space and its URI. With no title the URI alone is used. The result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String trackUri = audioItem.uri;
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = trackInfo + trackTitle + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                } else {
                    trackInfo = trackInfo + trackTitle;
                }
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + trackUri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Adds entries only for a valid index. The item id is the track index and the group id names
     * the action onContextItemSelected performs. The ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes, such as a click outside any row, are ignored.
     */
    @Override
    public final void onItemSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves this playlist to the index. Only if the adapter has an item there and the service
     * exists is the playlist handed over and a play intent sent with the index. Without a binding,
     * the play intent itself is used to bind so the screen reconnects.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes updateSeekBar show the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the request, then checks the storage permission. When a rationale is due, a dialog
     * asks first and its positive button requests the permission with the stored code; otherwise
     * the permission is requested directly. With the permission already granted the sound is set
     * at once and the pending request is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Anything other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio230763.this.pendingRequestCode = -1;
                                Audio230763.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230763.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio230763.this.pendingRequestCode);
                                break;
                            default:
                                Audio230763.this.pendingRequestCode = -1;
                                Audio230763.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio230763.this.pendingRequestCode = -1;
                        Audio230763.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The request code doubles as the sound kind: 1 maps to the ringtone type, 2 to the
        // notification type, and 3 to the alarm type. This matches
        // the types getSoundTypeName accepts. onRequestPermissionsResult repeats the same mapping.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * The checks run in this order: storage mounted,
     * playlist present, valid index, not a remote stream, and telephony for ringtones. Only then
     * is SetRingtoneService started.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Storage not mounted: the message names the sound type, and getSoundTypeName throws for
        // any type other than ringtone, notification or alarm.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks the user first. The positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio230763.this.pendingRequestCode = -1;
                        Audio230763.this.pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.viavallen.ayah.the.best.lagu.via.vallen"));
                        Audio230763.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio230763.this.pendingRequestCode = -1;
                        Audio230763.this.pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio230763.this.pendingRequestCode = -1;
                Audio230763.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so it must switch on the button id it receives.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Below API 23 the write-settings right is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm for the stored track index. An empty
     * result array, as when the request is interrupted, or a denial sets nothing, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * The pause button shows only when playback is on and the service plays this list; otherwise
     * play shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the bar up again on every call. It is disabled unless the service plays this list;
     * otherwise it sets the maximum from the duration, shows the position and total time with -1
     * shown as 0:00, starts the one-second updater while playing, and installs a listener for user
     * drags.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int progress;
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is read from the service only when the title view was dropped, as
                // playTrackAt and onStop do.
                if (this.trackTitleView == null) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }
                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                progress = this.audioService.getDuration();
                if (progress != -1) {
                    setTotalTimeText(TimeFormatter.format(progress));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this list's playback; the time text
                    // follows the thumb either way.
                    if (fromUser && Audio230763.this.audioService != null) {
                        if (Audio230763.this.isPlayingThisPlaylist()) {
                            Audio230763.this.audioService.seekTo(progress);
                        }
                        Audio230763.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Moves the bar and time text once, then posts itself again after 1000 ms while the service
     * plays. The loop ends when playback stops, the service is gone or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio230763.this.audioService != null && Audio230763.this.seekBar != null) {
                position = Audio230763.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio230763.this.seekBar.setProgress(position);
                    Audio230763.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio230763.this.seekBar.setProgress(position);
                    Audio230763.this.setCurrentTimeText("0:00");
                }
                if (Audio230763.this.audioService.isPlaying()) {
                    Audio230763.this.seekBar.postDelayed(Audio230763.this.progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen with request code 50. If the right is now granted and a
     * request is pending, it is retried through the storage check; otherwise the pending request
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestArg == -1)) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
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
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With this list playing, previous and next go to the service; otherwise only the
                // local current index moves and rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles the saved mode, and the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * When returning from the background, an expanded list is expanded again and a saved one is
     * reloaded with a one-day age limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio230763_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shuffle items return false after acting, so the base class also sees them. Repeat items
     * count as handled only when a playlist exists, and refresh saves the list position before
     * expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, ignoring no_track, plus the
                // URI for a remote item; next the current track of this playlist; and finally a
                // line with the theme name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                String str = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeUtils.getThemeName(this, this.accentColor)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem modeItem;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = sub.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem modeItem;
                switch (loadRepeatMode()) {
                    case OFF:
                        modeItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter or gives the existing one the new list, then scrolls to the saved row.
     * On a fresh launch with a bound service it plays track 0 when the service is stopped, or
     * paused on a different list, and clears the flag so this happens once.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio230763));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int savedPosition = prefs.getInt(PREF_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedPosition);
                }
            }
            if (this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

}
