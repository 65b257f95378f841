/*
 * Runs an audio playlist screen: it builds or requests a playlist, binds to AudioService for
 * playback, and mirrors the service's state in the seek bar, play/pause buttons, track title and
 * list rows. Playlist data comes either straight from resource arrays or through
 * Audio230767_PlaylistManager intents, whose broadcasts replace the shared playlist field and hand
 * it to the service. onStart binds the service and registers three receivers and onStop undoes
 * both, so every service-dependent path first checks whether audioService is null. Shuffle and
 * repeat modes are stored in one SharedPreferences file and applied to both the local playlist and
 * the service's playlist. The long-press menu covers track info, sharing, cache actions and
 * ringtone setting, and ringtone setting passes through write-settings and storage permission
 * checks first.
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
 * Handles three kinds of callback: clicks on the music control buttons, and row taps and
 * context-menu requests from PlaylistAdapter. Most actions first check whether audioService is
 * connected and whether it holds this screen's playlist.
 */
public class Audio230767 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored with the instance
     * state, and AudioServiceReceiver compares it with the no-track string to decide whether to
     * blank the title when playback stops.
     */
    private String statusText;

    private static boolean featureEnabled = true;
    /**
     * Static, so one helper is shared by every instance. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeUtils, and the share actions use it
     * as a fallback theme name when there is no track text.
     */
    int themeColor = -1;
    /**
     * Set only when onToolbarSwatchReady receives a color other than -1. It then becomes the
     * background of the controls bar.
     */
    private int swatchColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only on a fresh creation, when there is no saved state. It asks for track 0 to
     * auto-play. onServiceConnected and refreshPlaylistView each clear it when they run with both
     * a playlist and a service, so whichever runs first decides.
     */
    private boolean pendingInitialLoad;
    /**
     * Holds the context-menu group code of a pending ringtone request (1 ringtone, 2 notification,
     * 3 alarm). It is also used as the permission request code. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index of the pending ringtone request, even though the name suggests a type.
     * It is set together with pendingPermissionRequest and reset to -1 together with it.
     */
    private int pendingRingtoneType = -1;

    // This is the feature name that will be reported to Andromo analytics.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // This is the activity title that will be reported to Andromo analytics.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230767_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returns whether the parent activity is available.
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    // Returns an array listing the parent classes.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String buildEventName() {
        // The event name is the lower-cased activity type followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The same id is given to the playlist built from resources in onCreate and to the one built
     * in expandPlaylist.
     */
    private static final String playlistFolderAndFileName = "Audio230767" + "/playlist_712940_672437_230767";

    /**
     * The playlist shown in the list. It may be replaced by the service's copy in
     * onServiceConnected, or by the PlaylistManager's copy when a LOADED or EXPANDED broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live view,
     * and onPrepareDialog scrolls back to it. New info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of DIALOG_TRACK_INFO. They are kept in fields so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is in progress. It is saved as a Parcelable, so after recreation
     * onPrepareDialog can start the lookup again for the same item.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so that reads from other threads see the latest value. isNewHtml treats a URI equal
     * to this value as already tried and skips the remote lookup.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True when the resource track list has expandable tracks. It decides whether this screen goes
     * through the PlaylistManager (load, expand, save) or builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item is
     * removed. startRefreshAnimation and stopRefreshAnimation test it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * replays the request, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created once and reused, so a new status message replaces the text of the one
     * on screen instead of queuing another.
     */
    private Toast statusToast = null;
    private int activeColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarted becomes true as soon as
     * bindService is called. Together they stop onStart from binding twice, and they tell onStop
     * to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate which entries populateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheRequest cacheHelper;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * Track-info results are delivered to the UI through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    // Service-related.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service object. The cast assumes the
            // service returned a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar and buttons are refreshed first, so they match the service's current
            // playback before the playlists are reconciled.
            Audio230767.this.updateSeekBar();

            // If playback was left paused, the current time starts blinking, the same as when a
            // Paused broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist from index 0 without
                // starting playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the service. Set this playlist to be used by the service.
                    audioService.setPlaylist(playlist);
                    // Set to start from the beginning.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's object. Current index and playback state are then shared, and the
                    // adapter is pointed at that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Use the service's copy of the playlist and inform the list adapter.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingInitialLoad) {
                    // Start playing the first track, unless the service plays or holds paused
                    // this list, or plays another one, as in refreshPlaylistView.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingInitialLoad = false;
                }
            }

            // Icons are drawn from the stored preferences, which also decide the modes applied to
            // any playlist built later.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays in place until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, it loads this screen's own cache file by
     * name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The file name is specific to this activity, so each audio screen keeps its own cache
            // record.
            cacheService.loadCache("Audio230767_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheHelper on disconnect keeps it from outliving the service it belongs
            // to.
            cacheHelper = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230767_activity_title);

        // Inflate the music controls.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if they are not cached yet, and each null check lets
        // layouts that omit a button still work.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set the layout manager for the playlist.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get theme color.
        if (themeColor == -1) {
            themeColor = ThemeUtils.getDefaultTheme(this);
        }

        // Set when a track-info dialog was open or a lookup was in progress before recreation. In
        // that case the playlist load below asks for a cache age of 0.
        boolean restoringTrackInfo = false;

        // Handle restart.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written back to the title view right away, because no
            // new broadcast may arrive to refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the initial playlist if it's the first run.
        pendingInitialLoad = (savedInstanceState == null);

        // See if a playlist load or expand is in progress.
        if (Audio230767_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start has to compute these flags. A recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(
                        this,
                        R.array.Audio230767_track_types,
                        R.array.Audio230767_track_files
                );
            }

            // Here the menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady. onCreateOptionsMenu shows the spinner later.
            if (Audio230767_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Check whether the playlist can be expanded.
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio230767_track_types,
                    R.array.Audio230767_track_files);
            if (playlistExpandable) {
                // Inform the playlist manager to load the playlist (it will expand it if not found).
                needRefreshAction = true;
                // The maximum age is one day, 86,400,000 ms, for a normal start. It is 0 when the
                // info dialog is showing or being restored. A PLAYLIST_NOT_LOADED reply makes the
                // receiver call expandPlaylist.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable. Load it from the resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = playlistFolderAndFileName;
                playlistBuilder = playlistBuilder.loadFromResources(
                        this,
                        R.array.Audio230767_track_files,
                        R.array.Audio230767_track_titles,
                        R.array.Audio230767_track_descriptions,
                        R.array.Audio230767_track_types
                );
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                playlistBuilder.shuffleMode = shuffleMode;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                playlistBuilder.repeatMode = repeatMode;
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                // Fills the list at once. If the service is not connected yet, auto-play waits
                // until onServiceConnected checks pendingInitialLoad.
                this.refreshPlaylistView();
            }
        }

        // Allow volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout.
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation so we can tell when it changes.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 selects the toolbar theme's color. onToolbarSwatchReady calls this again
        // later with a real text color.
        applyThemeColors(-1);
    }

    /**
     * Colors the controls: a swatch color of -1 means "use the toolbar theme color", and any other
     * value is used as it is. Shuffle and repeat start in the muted color until updateShuffleIcon
     * and updateRepeatIcon recolor them for their mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int navigationToolbarTheme = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
            if (navigationToolbarTheme != 0) {
                activeColor = ThemeAttributes.getThemeColor(ThemeAttributes.getThemeStyle(this, navigationToolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }

        // If the theme has no toolbar attribute (resource id 0), the inactive color stays equal to
        // the active one.
        inactiveColor = activeColor;
        final int navigationToolbarTheme = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
        if (navigationToolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getBlendedColor(ThemeAttributes.getThemeStyle(this, navigationToolbarTheme), activeColor);
        }

        // Apply colors to buttons, etc.
        {
            ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.prev);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.next);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
            if (v != null) {
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
            if (v != null) {
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_total);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }
    }

    // PlaylistManager-related.

    private void requestPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.LOAD",
                null, this, Audio230767_PlaylistManager.class);
        // Tell the service what file to load.
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230767_playlist.json");
        // Set maximum cache age.
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * setCurrentPlaylist, so that call has to happen before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.SAVE",
                null, this, Audio230767_PlaylistManager.class);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230767_playlist.json");
        Audio230767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the "listening to" text. Example: title "Song", album "Best", artist "Band" gives
     * "Song (Best, Band)". A remote item then gets a space and its uri added. With an empty title
     * the uri is used alone. A null item gives an empty text inside the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The brackets are added only if at least one of album, artist or year is present.
                // The values are joined by ", " in the fixed order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active color. Every other mode
     * resets the drawable and uses the muted color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE, and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the mode in the playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        // Get the playlist in the service.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // Set the mode to match.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameTracks says it differs from the
                // local playlist. The local one was already shuffled above, and the two may be one
                // shared object after onServiceConnected.
                boolean needToShuffle = true;
                if (playlist != null) {
                    needToShuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the value synchronously, so a loadShuffleMode call right after
                // this one reads the new mode.
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share one drawable
     * and differ only in color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist. It then updates the icon
     * and stores the mode under REPEAT_MODE, which loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If the service is running, set the repeat mode there, too.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the mode in the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the setting.
        SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Both buttons report to onConfirm, which tells them apart by the `which` argument. Back or a
     * tap outside the dialog goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the ringtone type is not refused by the phone check. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Should never get here.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Should never get here.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when the caller says playback is running and the service holds
     * this playlist. Otherwise the play button shows. Exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isGoodState = isPlaying;
        if (isGoodState) {
            isGoodState = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isGoodState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isGoodState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the service is connected and its playlist isSamePlaylist with the local
     * one. The service's playback state is not checked here.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isOK = audioService != null && playlist != null;
        if (isOK) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            isOK = playlist.isSamePlaylist(servicePlaylist);
        }
        return isOK;
    }

    /**
     * Called from the track-info task listener, so the UI work is posted to the main handler. The
     * task and item are cleared first, so onSaveInstanceState stops recording a lookup in
     * progress.
     */
    // Clears the running track info lookup and its pending item.
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    // New track info fields show from the top of the dialog.
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // Removes the "getting track info" progress dialog; safe to repeat.
    void dismissRefreshDialog() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * The lookup state is cleared at once. The dialog work is then posted to the main looper, so
     * this can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null or empty StreamInfo shows only the item title. Live metadata appends
                    // the song after a blank line, for example "Radio", blank line, "Tune".
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // LIVE stream.
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate. The first
                        // line depends on whether online is nonzero.
                        trackInfoShoutcast = ((streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    // This path fills only the title, the stream status lines and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog is created once by onCreateDialog. onPrepareDialog then fills it
                    // from these fields every time it is shown.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Returns true if the given URL is not the last one that returned no usable metadata.
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play needs a connected service. The service gets this playlist and is asked
                    // to play the current index, or index 0 when there is no playlist. With no
                    // service the tap does nothing.
                    if (audioService != null) {
                        // Set the service's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play current track.
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        buildEventName();
                        Audio230767.this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // If the service holds this playlist it moves to the previous track. Otherwise
                // only the local selection moves and the rows are redrawn, without starting
                // playback.
                case R.id.prev: {
                    if (this.isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Same split as for previous: the service advances when it holds this playlist,
                // and otherwise the local index advances as a manual step.
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored preference rather than the playlist field, so it
                    // matches what onPrepareOptionsMenu shows as checked.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles through the modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                    // a toast for each new mode.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns a display name for each of the three RingtoneManager types. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * These keys live in the activity's own getPreferences store, not in the shared file that
     * holds the shuffle and repeat modes.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time while playback is paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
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
     * Polls the service once a second and reposts itself while the service reports playing. Once
     * playback stops, the next run does not repost, so polling ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The time text then falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The view has to be known, so that after the timer stops it can be forced visible. A
        // blink stopped on an "off" tick would otherwise leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call, because onStop cleared it. The bar is enabled
     * only when the service holds this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The track duration becomes the bar's maximum, so progress values are in the
                    // same units as getCurrentPosition and seekTo.
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The activity title should already be set to the current item if we're playing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second polling only while playing. A paused track shows a
                    // still position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on. A seek goes to the service only if it
                        // still holds this playlist, but the time text follows the thumb in either
                        // case.
                        if (fromUser && audioService != null) {
                            if (Audio230767.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the track in the local playlist, then has the service play it. If the service is not
     * bound yet, it binds using the same play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so an index outside the shown list yields no item and
        // no playback.
        final AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clear and update the track title.
                trackTitleView = null;

                // serviceStarted is set before binding, so onStart will not issue a second
                // bindService while this one is pending.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // The service is already bound, so we need to update the seek bar and button states.
                    Audio230767.this.updateSeekBar();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where the playlists match.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // See if the service holds this very playlist object.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Not the same as the service playlist.
                        return;
                    }

                    // Same static playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if its item is the one playing. Otherwise
                    // the playing item is looked up in the new list, first by item and then by
                    // uri. Example: the playing uri sits at index 5 of the new list, so its
                    // current index becomes 5.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so views that read it
                // stay consistent after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the PlaylistManager's replies: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // BroadcastReceiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced. It is true when the
                // service exists and either has no playlist or holds one matching the old local
                // playlist.
                final boolean wasPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio230767_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Refresh the playlist view.
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save to local file.
                    savePlaylist();

                    // Set the location to start playing from.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar and play/pause button states.
                    Audio230767.this.updateSeekBar();
                    // A paused service holding the new playlist gets the same blinking time as in
                    // onServiceConnected.
                    if (audioService != null && Audio230767.this.isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Inform the service to expand the playlist.
                expandPlaylist();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist expandedPlaylist = Audio230767_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Refresh the playlist view.
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Set the location to start playing from.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Inform Activity to stop showing the refresh progress bar.
                stopRefreshAnimation();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // on an unknown name. Only ERROR_EXPANDING stops the spinner.
                final String statusText = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Inform Activity to stop showing the refresh progress bar.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change begins, and
     * cleared in onPause.
     */
    private boolean configChangePending;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Loads the repeat mode from the saved settings, falling back to the playlist or the service.
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load the setting.
        final SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw. The fallbacks below run only when getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                final AudioService service = audioService;
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Loads the shuffle mode from the saved settings, falling back to the playlist or the service.
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Load the setting.
        final SharedPreferences prefs = getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same pattern as loadRepeatMode: a missing key reads as SEQUENTIAL, and the fallbacks
            // run only if the preferences object is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                final AudioService service = audioService;
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, for refreshPlaylistView to scroll back to, along with
     * the playlist's playback state name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example one taller than the screen. Row 0 is
            // stored instead.
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            // Save the index so the list can be scrolled back to this position.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the index.
                    editor.putInt(LISTINDEX, firstVisibleItemIndex);

                    // Save the playlist state and which track to resume at.
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        // Reset the config change flag.
        configChangePending = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable setup refreshes on restart: an EXPANDED status leads to another
        // expand, and SAVED leads to a load with a one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Audio230767_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start the audio service.
        {
            playerType = PodcastPreferences.getPlayerType(this);
            // Binds only when no binding exists and none is pending. playTrack may already have
            // started one.
            if (!serviceBound && !serviceStarted) {
                serviceStarted = true;
                final Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        {
            // Each receiver is created only when its field is null. onStop unregisters it and sets
            // the field to null, so it is registered once per start.
            if (audioServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        {
            if (setRingtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }
        }

        {
            if (playlistManagerReceiver == null) {
                IntentFilter filter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }

        // Update controls.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is currently saving or expanding it.
        if (playlistExpandable && !Audio230767_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cleanup task.
        if (cacheCleanupTask != null) {
            // cancel(true) lets the cleanup loop end early through its isCancelled checks.
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // A pending or disconnected binding is undone too. Both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached track title and seek bar views.
        trackTitleView = null;
        seekBar = null;

        // Reset the refresh button.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Only a real swatch color recolors the controls background. The text color goes on to
        // applyThemeColors, where -1 falls back to the theme.
        if (color != -1) {
            swatchColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * From API 23 changing system sounds needs the separate write-settings grant. Older versions
     * need no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog whose cancel stops the
     * lookup task, and the track-info dialog, whose view is kept for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a lookup stops the task and drops the pending item, so
                        // a later onSaveInstanceState does not record it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field, because onPrepareDialog and
                // onSaveInstanceState both look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onPrepareDialog and
                                // onSaveInstanceState from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section below hides its heading, divider and text together when its
            // value is null or empty. A missing title is replaced by the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }
                {
                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    final View heading = trackInfoView.findViewById(R.id.album_heading);
                    final View line = trackInfoView.findViewById(R.id.album_line);
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    final View heading = trackInfoView.findViewById(R.id.year_heading);
                    final View line = trackInfoView.findViewById(R.id.year_line);
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    final View heading = trackInfoView.findViewById(R.id.description_heading);
                    final View line = trackInfoView.findViewById(R.id.description_line);
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. Before layout the
                                // description height is unknown and scrollTo would have no room to
                                // move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Opening the progress dialog starts the lookup that fits the item: remote for live
            // streams, asset or local file for the rest. Each result reaches showTrackInfo through
            // its callback.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.stream.isLiveStream()) {
                    // Live streams whose uri matches lastBadHtml skip the network and show basic
                    // info at once.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        trackInfoTask = new RemoteTrackInfoTask(new Audio230767LoadCallback(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        // Skip it, we already tried this one.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    Audio230767TrackInfoCallback listener = new Audio230767TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            final String dir = playlist.folder;
                            // Asset paths are relative to the playlist folder. For example folder
                            // "f" and uri "a.mp3" open "f/a.mp3". An empty folder leaves the uri
                            // unchanged.
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // Show the basic track info without metadata.
                                uiHandler.post(new Audio230767ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the error runnable is posted, which closes the progress
                // dialog and reports it.
                if (uiHandler != null) {
                    // Nothing to show; close the progress dialog and tell so.
                    uiHandler.post(new Audio230767ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A paused screen's blink keeps posting to the main looper until it is stopped.
        if (blinkTimer != null) {
            // The blink keeps posting to the main looper until it is stopped, so it has to be
            // stopped before the activity goes away.
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // Setting audioService to null makes the remaining callbacks treat the service as gone.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Record that a configuration change is in progress.
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the values that onCreate reads back. The scroll position is read from the live dialog
     * only while it is showing. Otherwise the stored trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its own icon. When
        // it is off, the item is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh menu item and set its visibility state.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        {
            // Check marks come from the stored preferences, so the menu agrees with the toggle
            // buttons and the icons.
            final MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeGroup != null) {
                final SubMenu shuffleModeMenu = shuffleModeGroup.getSubMenu();
                if (shuffleModeMenu != null) {
                    final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    final int selectedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    final MenuItem menuItem = shuffleModeMenu.findItem(selectedItem);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
            if (repeatModeGroup != null) {
                final SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
                if (repeatModeMenu != null) {
                    int selectedItem;
                    final Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            selectedItem = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            selectedItem = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            selectedItem = R.id.repeat_mode_all;
                            break;
                        default:
                            selectedItem = R.id.repeat_mode_off;
                            break;
                    }
                    final MenuItem menuItem = repeatModeMenu.findItem(selectedItem);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items apply the mode but return false, so the superclass also
                // receives the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // The repeat items work only when a playlist exists. Otherwise they count as not
            // handled and go to the superclass.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the playback position.
                savePlaybackPosition();

                expandPlaylist();

                buildEventName();
                Audio230767.this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred, skipping the no-track placeholder,
                // and a remote item's uri is added after it. Without a service track, the local
                // current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    final boolean isUrl = (currentItem != null && currentItem.isRemote());
                    if (isUrl) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text falls back to the theme name inside the
                // "listening to" string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeUtils.getThemeName(this, themeColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int groupId = item.getGroupId();
        // Context items carry the track index as their item id and the action as their group id,
        // as set up in populateContextMenu. An id of -1 skips all handling.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (groupId) {
                case 1: {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. The
                    // write-settings grant is checked first and storage permission second. Each
                    // step waits for the user before going on.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares the text describing the chosen track, with the theme-name fallback when
                // that text is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {

                                String shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeUtils.getThemeName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                // Should never get here.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Should never get here.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog. onPrepareDialog then starts the
                // lookup for it.
                case 6: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.stream.isLiveStream();
                            gettingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live track, with and without
                // autoplay. They call the bound cache service directly, or send it an intent if it
                // is not bound.
                case 11: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isCacheable() && !item2.stream.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                // Tell the cache service to download this file and start it playing when finished.
                                Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            Audio230767.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isCacheable() && !item2.stream.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                // Tell the cache service to download this file but don't start it playing when finished.
                                Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service. No intent fallback is sent.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(trackIndex);
                    buildEventName();
                    Audio230767.this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(trackIndex);
                    buildEventName();
                    Audio230767.this.getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop, and only when the chosen track is the current
                // one in the playlist the service holds.
                case 16: {
                    if (audioService != null && playlist != null) {
                        // See if the item is in the current playlist.
                        final boolean inCurrentPlaylist = this.isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        // See if the item is in the current playlist.
                        final boolean inCurrentPlaylist = this.isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Restarts the current track from position 0 and queues it for download. For any
                // other track only the download is queued, if the cache service is bound. The rows
                // are redrawn whenever something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        // See if the item is in the current playlist.
                        final boolean inCurrentPlaylist = this.isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
                        boolean changed = false;
                        if (inCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.download(playlist.getItemUri(trackIndex), false, false);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.download(playlist.getItemUri(trackIndex), false, false);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = (playlistView.getAdapter());
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item2.uri);
                            } else {
                                // Tell the cache service to delete this file.
                                Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go straight to the superclass, and handled is not set.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onItemSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored. Any other row tap plays that track.
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            buildEventName();
            Audio230767.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the menu only for a valid index. The ringtone entry also requires isNonGsmPhone
        // to be true, which matches the check in setRingtone.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && this.isNonGsmPhone()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Returns true unless the device reports no phone radio.
    private boolean isNonGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requests storage permission before setting a sound. If it is already granted, the sound is
     * set at once. Otherwise onRequestPermissionsResult finishes the request, using the group code
     * as the request code and the stored track index.
     */
    private void ensureStoragePermission(int settingUri, int trackIndex) {
        this.pendingPermissionRequest = settingUri;
        this.pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the user confirms first. Declining or cancelling clears
                // both pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio230767.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingUri
                );
            }
        } else {
            // Permission is already granted.
            switch (settingUri) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int settingUri, int trackIndex) {
        this.pendingPermissionRequest = settingUri;
        this.pendingRingtoneType = trackIndex;

        // A dialog to ask if the user really wants to grant this permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the settings app so that the user can grant permission for the app to modify settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.viavallen.ayah.the.best.lagu.via.vallen"));
                        // The system settings screen returns to onActivityResult with code 50,
                        // which checks the grant again and continues.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private static final int ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS: {
                if (canWriteSettings()) {
                    // The flow continues only if the grant now holds and both pending values are
                    // still set. Otherwise they are cleared.
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups. A cancelled request comes back with
        // empty arrays, and that leaves the sound unchanged.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending values are cleared after any result, whether it was granted, refused or
        // unrelated.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Set in onCreate. The click, receiver and playTrack paths dereference playlistView without a
     * null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // Shows the refresh progress in the options menu item for refresh.
    private void startRefreshAnimation() {
        final MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready, so an update will be required.
            startProgressWhenReady = true;
        }
    }

    // Hides the refresh progress in the options menu item for refresh.
    private void stopRefreshAnimation() {
        final MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.setActionView(menuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Asks the PlaylistManager to expand the playlist and shows the refresh progress.
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230767.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio230767_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = playlistFolderAndFileName;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        playlistBuilder.shuffleMode = shuffleMode;
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        playlistBuilder.repeatMode = repeatMode;
        playlistBuilder.ownerClassName = this.getClass().getName();
        final Playlist updatedPlaylist = playlistBuilder.build();

        Audio230767_PlaylistManager.setCurrentPlaylist(updatedPlaylist);

        // Tell the PlaylistManager which resources to expand.
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230767_track_files);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230767_track_titles);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230767_track_descriptions);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230767_track_types);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230767_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED handler does not save
        // again.
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this playlist. Broadcasts about
     * any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Audio230767.this.isPlayingCurrentPlaylist()) {
                if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED".equals(action)) {
                    // A missing or unknown STATE extra makes valueOf throw.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATE"));
                    intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing counts as playing for the buttons, and position and time
                            // are reset to the start.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // A full seek bar refresh sets the new duration and starts the
                            // once-a-second polling.
                            Audio230767.this.updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // When playback stops, any shown title other than the no-track text is
                            // blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Clear the title.
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so a row's playing marker follows the
                    // service.
                    final RecyclerView.Adapter adapter = (playlistView.getAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. While the service is stopped, new text
                    // is blanked if some other title is already shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Shows the current playlist in the list view.
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                final PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        Audio230767.this,
                        Audio230767.this,
                        Audio230767.this,
                        Audio230767.this.playlist,
                        R.layout.audio_list_row_audio230767
                );
                playlistView.setAdapter(playlistAdapter);
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll back to the saved list position.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int firstItemIndex = prefs.getInt(LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItemIndex);
                }
            }

            // Start playing immediately if we're flagged to do so and we're not already playing this playlist.
            if (pendingInitialLoad && playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean same = playlist.isSamePlaylist(servicePlaylist);
                if ((audioService.isStopped() || (audioService.isPaused() && !same))) {
                    this.playTrack(0);
                }
                pendingInitialLoad = false;
            }
        }
    }

    private CacheCleanupTask cacheCleanupTask;
    /**
     * Walks every track of the playlist in the background, matching cache records to the files on
     * disk and to what the service is playing. doInBackground reads through the activity field, so
     * that field has to be set before execute.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio230767 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean canDelete = StorageUtils.isExternalStorageReadable();
                final boolean allowDownload = StorageUtils.isExternalStorageWritable();

                // First get the current item, if any.
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A service playing another playlist yields AudioItem.empty(), so no track
                    // here counts as current.
                    currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int countAllItems = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk early.
                    for (int albumIndex = 0; albumIndex < countAllItems && !isCancelled(); albumIndex++) {
                        final AudioItem item = activity.playlist.getItem(albumIndex);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Do we have any record of this item?
                            if (activity.cacheService.contains(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.complete) {
                                    // A record marked complete whose file is missing is marked
                                    // incomplete. So is one whose storage is not readable.
                                    final boolean isCached = (canDelete && activity.cacheService != null && key != null && key.length() > 0 && new File(activity.cacheService.getPath(key)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }

                                // Check the state.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Is it queued for download?
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left as playing or streaming for a track that is no
                                    // longer current is set back to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // This item is no longer playing or streaming.
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record gets STREAMING, PLAYING or PAUSED from
                            // the service's state. A stopped service leaves it as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Update the cache item to give a visual indication that this item is playing or streaming.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file existence is checked. Playback states are left
                    // untouched.
                    final int countAllItems = activity.playlist.size();
                    for (int albumIndex = 0; albumIndex < countAllItems && !isCancelled(); albumIndex++) {
                        final AudioItem item = activity.playlist.getItem(albumIndex);
                        if (item != null) {
                            final String key = item.uri;

                            // Do we have any record of this item?
                            if (activity.cacheService.contains(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.complete) {
                                    final boolean isCached = (canDelete && activity.cacheService != null && key != null && key.length() > 0 && new File(activity.cacheService.getPath(key)).exists());
                                    if (!isCached) {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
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
            final Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only when a record changed and the
            // task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = (activity.playlistView.getAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
