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
 * Acts as its own click listener for the player buttons, and as the row-click and context-menu
 * listener that PlaylistAdapter is given in setupAdapter.
 */
public class Audio230757
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Cache actions use it directly when present and
     * otherwise start AudioCacheService with an intent carrying the same uri, except cancel, which
     * needs the bound service.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not chosen yet; onCreate fills in the default theme. The index only feeds the theme
     * name used as fallback share text.
     */
    int themeIndex = -1;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog or system screen
     * is open, and -1 when nothing is pending. It is also the request code sent with the
     * permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist index of the chosen track, taken from the context
     * menu item id; -1 when nothing is pending. Both pending fields are set and cleared together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * Rotation read in onCreate from the default display; stays -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity, so posted runnables run on the main thread; track info results
     * are shown through it.
     */
    private final Handler handler = new Handler();

    /**
     * Scroll offset of the track info dialog, carried through saved state so a recreated dialog
     * reopens at the same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 displays; each null or empty one hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null after recreation means a fetch was in progress,
     * which makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream uri by isNewHtml: a uri equal to this value is not fetched
     * again. Volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays contain expandable entries. Only then is the playlist
     * loaded, expanded and saved through Audio230757_PlaylistManager, and refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a launch without saved state. Whichever of setupAdapter and onServiceConnected
     * first has both a playlist and a service may autoplay track 0 and then clears it, so autoplay
     * happens at most once.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity is being recreated for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the built menu contains the refresh item, that is when needRefresh is
     * true; the spinner is drawn in its place.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is open; cleared by its OK button or by cancel. onPrepareDialog fills
     * the dialog only when this is set.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It may be replaced by the manager's loaded or expanded list, or
     * by the service's own copy when both are the same playlist.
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
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for showToast so repeated messages reuse it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch arrives;
     * control tints and active indicators use it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; equals primaryColor unless a toolbar theme
     * lets applyThemeColors blend it.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * The four allow flags gate both the context menu entries in populateContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is an always-shown action or removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick gives the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Started while the service is paused on this playlist, and stopped on the Stopped, Preparing
     * and Playing states and in onDestroy. Each tick flips the label, so with blinkVisible false
     * the first tick hides it and the next shows it again.
     */
    private RepeatingTimer blinkHelper = new RepeatingTimer(new Runnable(){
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
     * Polls the service once per second while it plays. refreshSeekBar posts the first run on the
     * seek bar, and each run posts the next only if the service is still playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable(){
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service reports no position; the label then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // The check comes after the update, so the final position is drawn once more
                // before the loop stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title Song, artist Ann, no album, year 1999
     * gives Song (Ann, 1999), and a remote item adds a space and its uri. With no title the uri
     * alone is used, and with neither the inner text is empty. The result always passes through
     * the listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText;
        if (audioItem != null) {
            listeningText = audioItem.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with commas in the fixed order artist, album, year, and the
                // parentheses appear only if at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = listeningText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    listeningText = details + ")";
                }
                // The uri is appended only on this titled path; an untitled item already shows its
                // uri as the whole text.
                if (audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            } else {
                listeningText = "";
            }
        } else {
            listeningText = "";
        }
        return this.getString(R.string.listening_to, listeningText);
    }

    /**
     * First storage step of the permission chain, reached once write-settings access is confirmed.
     * It records the pending codes, then either acts at once, asks again after a rationale dialog,
     * or asks the system; a later grant reaches onRequestPermissionsResult, which reads the stored
     * codes.
     */
    private void requestStoragePermission(final int requestCode, final int type) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = type;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // True when the user has denied the permission before, so the reason is shown first
            // through showConfirmDialog.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every button but the positive one abandons the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code, not a fixed value, is sent, so the result
                                // callback maps it back to the same sound type.
                                ActivityCompat.requestPermissions(Audio230757.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio230757.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio230757.this.pendingRequestCode = -1;
                                Audio230757.this.pendingRingtoneType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        Audio230757.this.pendingRequestCode = -1;
                        Audio230757.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // No rationale is needed here (first ask, or the user chose not to be asked
                // again), so the system request goes out directly with the caller's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // When permission is already held, the action runs at once. Request codes 1, 2 and 3
            // map to the ringtone, notification and alarm types, the only ones getRingtoneTypeName
            // accepts. The stored type is passed to setTrackAs as its index argument.
            switch (requestCode) {
                case 1: {
                    this.setTrackAs(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAs(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAs(type, RingtoneManager.TYPE_ALARM);
                }
            }
            // Cleared after acting so a later permission callback cannot repeat the action.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
            return;
        }
    }

    /**
     * Always yields audio_event; called next to getActivityTitleForAnalytics after play, download
     * and refresh actions.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * statusText is stored before the view check, so the text survives even when the title view is
     * not there yet. The view is looked up lazily, and onStop and playTrack clear it so the next
     * call finds it again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks Audio230757_PlaylistManager to expand the resource-defined tracks. A fresh descriptor
     * with id, shuffle and repeat modes and owner class is placed with the manager first; the
     * intent names the four track resource arrays and the JSON file, and asks for a save
     * afterwards. The result comes back through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230757_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio230757/playlist_712940_672437_230757";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = this.currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // Set before startService so the manager has the descriptor when it handles EXPAND; the
        // receiver later reads the result back with getCurrentPlaylist.
        Audio230757_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230757_track_files);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230757_track_titles);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230757_track_descriptions);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230757_track_types);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230757_playlist.json");
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        this.startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter once and only swapping its playlist
     * afterwards, then scrolls to the row saved by saveListState. Nothing happens without a
     * recycler view.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230757));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is this activity's private preference file, the same one
            // saveListState writes; with no saved value the list starts at row 0.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // First-launch autoplay runs here only if the service is already connected; otherwise
            // onServiceConnected runs the same check.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another list. Example: paused on this same list
                // gives false, so the paused track is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThisList) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Resolves the repeat mode with the shared preference first. The stored name is read with OFF
     * as default, and valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order when no mode came from preferences: the local playlist, then the service,
        // then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution as currentRepeatMode for the shuffle mode, reading PLAYLIST_MODE with
     * SEQUENTIAL as default from the preference file that setShuffleMode writes.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tints the shuffle button: secondary colour for sequential play and primary for shuffle. The
     * view is looked up on each call, so nothing happens before the controls are inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Only the tint changes here; the drawable stays as set by the other branches or
                // the layout.
                case SHUFFLE: {
                    shuffleView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the button,
     * stores the mode and shows the optional toast. Turning shuffle off only changes the mode
     * field, so neither list is reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service's list is shuffled separately only when there is no local playlist
                // or it does not have the same tracks as the local one; otherwise only its mode
                // field changes.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored in the preference file both mode readers use, so the choice holds across launches
        // and drives the menu checks.
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change synchronously on this thread.
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then updates the button, stores
     * REPEAT_MODE and shows the optional toast. The menu handlers pass a null message, so they
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * updated and shown again, so rapid calls reuse one toast rather than building several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than maxAge
     * milliseconds. Example: onCreate passes 86,400,000 for one day, or 0 when track info is shown
     * or being fetched. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.LOAD", null, this, Audio230757_PlaylistManager.class);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230757_playlist.json");
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Both buttons get the same click listener, which tells them apart by its which argument; back
     * or touch-outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
     * service holds this playlist, otherwise play. Buttons are looked up lazily and skipped when
     * absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentList = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrentList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrentList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state; false while
     * either is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Used on API 23 and later before setting a system sound. It records the pending codes and
     * shows a confirm dialog whose OK opens the system write-settings screen; onActivityResult
     * with code 50 continues the chain.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:com.bravenix.viavallen.ayah.the.best.lagu.via.vallen"));
                        // Request code 50 is matched in onActivityResult.
                        Audio230757.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                    default: {
                        Audio230757.this.pendingRequestCode = -1;
                        Audio230757.this.pendingRingtoneType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialog) {
                Audio230757.this.pendingRequestCode = -1;
                Audio230757.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. Without a menu yet,
     * progressWhenReady defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request, so a later menu build does
     * not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Sets primaryColor and secondaryColor and tints all controls. A textColor of -1 derives
     * primary from the toolbar theme; if no toolbar theme resolves, the previous primary value is
     * kept. Shuffle and repeat get the secondary tint here; the indicator updaters later give an
     * active one the primary tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeAttributes.getThemeColor(ThemeAttributes.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.primaryColor = textColor;
        }
        this.secondaryColor = this.primaryColor;
        // secondaryColor starts as primary and is replaced by a blend from the toolbar theme style
        // when that attribute resolves.
        int themeRes = ThemeAttributes.getAttrResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeAttributes.getBlendedColor(ThemeAttributes.getThemeStyle(this, themeRes), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Brings the seek bar in line with the service. The bar is re-found on each call because
     * onStop clears it. It is enabled only when the service holds this playlist; then its max
     * becomes the track duration, position and labels are set, the progress loop starts if playing
     * and the drag listener is attached.
     */
    private void refreshSeekBar() {
        int currentPosition;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled only when no title view is cached, which is the case
                    // after onStop or playTrack cleared it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // The variable is reused for the duration; -1 means unknown and shows 0:00.
                    currentPosition = this.audioService.getDuration();
                    if (currentPosition != -1) {
                        this.setTotalTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progressUpdater loop.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes progress set by the updater and by broadcasts, so only
                        // a drag seeks; the seek is sent only while the service holds this
                        // playlist.
                        if (fromUser && Audio230757.this.audioService != null) {
                            if (Audio230757.this.isPlayingCurrentPlaylist()) {
                                Audio230757.this.audioService.seekTo(progress);
                            }
                            Audio230757.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause visibility follows the service's playing flag.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // While the service holds another list, or is not connected, the bar cannot be
                // dragged.
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Hands the current playlist to the manager and starts its SAVE action for
     * Audio230757_playlist.json. Called from onStop for expandable lists and after each
     * PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.action.SAVE", null, this, Audio230757_PlaylistManager.class);
        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.FILENAME", "Audio230757_playlist.json");
        Audio230757_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playback state name and current
     * index when a playlist exists, in this activity's preferences. -1, meaning no row is fully
     * visible, is saved as 0. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds exactly the current list, no index is carried;
                // only the playback state below is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service busy with a different playlist is left untouched: the method
                    // returns before handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item still matches the track
                    // the service reports as current; otherwise the track is searched in the new
                    // list by item, then by uri. Example: the service's index 4 no longer points
                    // at its playing track and the new list holds that track at 2, so indexOf
                    // gives 2.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1 or an index past the end of the new list leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state so the rows show what is
                // actually playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or holds the same one; the service then
            // plays from the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230757_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the sound-setting chain after the write-settings screen closes: if writing is now
     * allowed and codes are still pending, it moves on to the storage permission; otherwise the
     * pending codes are dropped. Every request code also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item ids carry the playlist row index and group ids the action. Groups 1 to 3 start the
     * permission chain, 4 shares, 6 shows track info, 11, 12, 13 and 19 work on the cache, 14 and
     * 15 play, 16 pauses, 17 stops and 18 restarts the track. Any other group, or an id of -1,
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneAllowed) {
                        // Write-settings access is checked first; the storage permission and then
                        // setTrackAs follow. Groups 2 and 3 use the same two steps.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Shares the row's listening text as plain text through ACTION_SEND; a missing
                // playlist or item shows an error toast instead.
                case 4: {
                    Intent intent;
                    String text;
                    if (!this.shareAllowed) break;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            text = this.getListeningText(audioItem);
                            // The fallback text names the theme when the listening text comes back
                            // empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeUtils.getThemeName(this, this.themeIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent == null) break;
                    this.startActivity(intent);
                    break;
                }
                // Remembers the row's item and opens progress dialog 3; onPrepareDialog for id 3
                // starts the fetch for that item.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem == null) break;
                    audioItem.stream.isLiveStream();
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                    break;
                }
                // Downloads the row to the cache. The bound call and the intent fallback carry the
                // same flag, true here and false in group 12, matching the AUTOPLAY extra.
                case 11: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Rows that are not cacheable or are live streams are ignored.
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.stream.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    Audio230757.eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 12: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.stream.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, false);
                        break;
                    }
                    Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                case 13: {
                    // Cancel has no intent fallback, so it needs a bound cache service.
                    if (this.playlist == null || this.cacheService == null) break;
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem == null) break;
                    this.cacheService.cancelDownload(audioItem.uri);
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    this.playTrack(index);
                    Audio230757.eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(index);
                    Audio230757.eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 act only when the row is the current track of the list the
                // service holds. Autoplay is turned off and startIndex reset before the pause or
                // stop intent goes to the service class.
                case 16: {
                    if (this.audioService == null || this.playlist == null) break;
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null) break;
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                // For the current track, playback seeks to 0 and the row is downloaded again when
                // the cache is bound; for any other row only the download runs. Rows are redrawn
                // only if one of these actions ran.
                case 18: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean changed;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.download(this.playlist.getItemUri(index), false, false);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.download(this.playlist.getItemUri(index), false, false);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (!changed) break;
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) break;
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Deletes the row's cached copy through the bound service or, without it, a DELETE
                // intent.
                case 19: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem == null) break;
                    if (this.cacheService != null) {
                        this.cacheService.deleteCached(audioItem.uri);
                        break;
                    }
                    Intent intent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen in a fixed order: controls and listeners, the list, restored state, then
     * the playlist, which is either requested from the manager or built from resources at once,
     * and finally volume stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio230757_activity_title);
        // The controls stub is inflated before the button lookups below, which need its views.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation returned nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        // A fixed-size recycler with a linear layout manager; layoutManager is also used to save
        // and restore the scroll row.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeIndex is -1 unless already set, so the default theme fills it here.
        if (this.themeIndex == -1) {
            this.themeIndex = ThemeUtils.getDefaultTheme(this);
        }
        boolean restoreShoutcastMetadata = false;
        // Restores the fields written by onSaveInstanceState; the key strings must match those
        // exactly, including LastBad7Html.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved fetch item means a fetch was under way; the playlist is then loaded with
            // maximum age 0.
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoreShoutcastMetadata = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is armed only for a launch without saved state.
        this.pendingRefresh = savedInstanceState == null;
        // If the manager is already loading, no new request is made and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio230757_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio230757_track_types, R.array.Audio230757_track_files);
            // Expandable lists are loaded asynchronously and keep the refresh item; others are
            // built synchronously from the four resource arrays.
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeDays = 1L;
                // Example: normally 1 day, 86,400,000 ms; with track info shown or being fetched,
                // 0 ms.
                if (this.showingTrackInfo || restoreShoutcastMetadata) {
                    maxAgeDays = 0L;
                }
                // The maximum age is maxAgeDays days.
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS * maxAgeDays);
            } else {
                // The id and owner class match those set in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio230757/playlist_712940_672437_230757";
                Playlist.PlaylistBuilder playlistBuilder = builder.loadFromResources(this, R.array.Audio230757_track_files, R.array.Audio230757_track_titles, R.array.Audio230757_track_descriptions, R.array.Audio230757_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.currentShuffleMode();
                playlistBuilder.repeatMode = this.currentRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.setupAdapter();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are computed
            // only for a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio230757_track_types, R.array.Audio230757_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion in progress resumes the refresh spinner, deferred until the menu
            // exists.
            if (Audio230757_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the spinner shown while info is fetched;
     * other ids go to super. Contents are filled in onPrepareDialog each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialog, int which) {
                        Audio230757.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        Audio230757.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled, with its fields cleared and dialog 3
                        // removed so it is built fresh next time.
                        if (Audio230757.this.trackInfoTask != null) {
                            Audio230757.this.trackInfoTask.cancel(true);
                            Audio230757.this.trackInfoTask = null;
                            Audio230757.this.gettingTrackItem = null;
                            Audio230757.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then shows or removes share and refresh. refreshMenuItem is
     * captured here so the spinner can be drawn, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        // Without needRefresh the refresh item is removed and the reference cleared, so
        // startRefreshAnimation only defers.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A paused screen's blink keeps posting to the main looper until it is stopped.
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        // Cancelling with true also interrupts the fetch's worker thread if it is running.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles options menu items; result stays false for unhandled items and for the two shuffle
     * items, which are then passed to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Only a no_current_track toast is shown.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the expansion replaces the list, so setupAdapter
                // scrolls back to it.
                this.saveListState();
                this.expandPlaylist();
                Audio230757.eventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The three repeat items need a playlist; without one they return false.
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The share text comes from the service when it has a track: its now-playing text
            // unless that is the no_track string, plus the uri for a remote item. Otherwise the
            // playlist's current item is used, and the theme name is the last fallback.
            case R.id.share: {
                String theTitle = "";
                AudioItem audioItem = null;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        theTitle = this.getString(R.string.listening_to, title);
                    }
                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (theTitle.length() > 0) {
                            theTitle = theTitle + " ";
                        }
                        theTitle = theTitle + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    theTitle = this.getListeningText(audioItem);
                }
                if (theTitle.length() == 0) {
                    theTitle = this.getString(R.string.listening_to, ThemeUtils.getThemeName(this, this.themeIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", theTitle);
                this.startActivity(intent);
                result = true;
                break;
            }
            // Sends the stop action when the service is connected; the item counts as handled
            // either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                result = true;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll row here lets setupAdapter restore it on the next launch or
        // recreation.
        this.saveListState();
        // Cleared so the flag only covers the configuration change in progress.
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch. Artist, album,
     * year, stream and description each have a heading, a line and a text view, shown with the
     * value when it is non-empty and all set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped unless showingTrackInfo is set, which showTrackInfo does before
            // showDialog(2).
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog has been laid out, when scrollTo
                            // can take effect.
                            scrollView.post(new Runnable(){

                                public final void run() {
                                    scrollView.scrollTo(0, Audio230757.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item. Live items use RemoteTrackInfoTask,
            // asset items use AssetTrackInfoTask and all others use LocalTrackInfoTask.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.stream.isLiveStream()) {
                    // A live uri equal to lastBadHtml is not fetched again. The dialog is then built
                    // from StreamInfo.empty(), with the item's own title and description.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(new Audio230757LoadCallback(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackItem = audioItem;
                    Audio230757TrackInfoCallback callback = new Audio230757TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            // Asset paths are resolved inside the playlist folder when one is set.
                            // Example: folder tracks and uri song.mp3 open tracks/song.mp3.
                            String playlistFolder = this.playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset, handled below.
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                // When the asset cannot be opened, the info dialog is still shown
                                // with the item's title and description, once the current
                                // preparation has finished.
                                this.handler.post(new Audio230757ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        this.trackInfoTask = localTask;
                        localTask.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                // Without an item there is nothing to fetch: the progress dialog is removed and the
                // failure shown on the next loop pass.
                this.handler.post(new Audio230757ErrorRunnable(this));
            }
        }
    }

    /**
     * This can be called from a task callback. The task fields are cleared at once, and all dialog
     * and field changes are posted to handler, which was created with the activity on the main
     * thread.
     */
    // Clears the running track info lookup and its pending item.
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
    }

    // New track info fields show from the top of the dialog.
    void updateTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    // Removes the "getting track info" progress dialog; safe to repeat.
    void dismissRefreshDialog() {
        this.removeDialog(3);
    }

    /**
     * Turns a fetch result into the dialog 2 fields. The task fields are cleared at once; the
     * field updates and the dialog swap run later on the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                public final void run() {
                    Audio230757.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result or the StreamInfo.empty() object gives only the item title and
                    // no stream section.
                    if (result != null && result != StreamInfo.empty()) {
                        // Example: item title Radio and song title Tune give Radio, two line
                        // separators, then Tune.
                        if (result.getSongTitle().length() > 0) {
                            Audio230757.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audio230757.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined by the platform line separator.
                        Audio230757.this.trackInfoShoutcast = (result.online != 0 ? Audio230757.this.getString(R.string.metadata_status_online) : Audio230757.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio230757.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio230757.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio230757.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio230757.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio230757.this.trackInfoTitle = audioItem.title;
                        Audio230757.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so those sections are hidden.
                    Audio230757.this.trackInfoArtist = "";
                    Audio230757.this.trackInfoAlbum = "";
                    Audio230757.this.trackInfoYear = "";
                    Audio230757.this.trackInfoDescription = audioItem.description;
                    Audio230757.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog, since onPrepareDialog fills the view only
                    // when it is true.
                    Audio230757.this.showingTrackInfo = true;
                    Audio230757.this.showDialog(2);
                    Audio230757.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the answer to requestStoragePermission. Codes 1, 2 and 3 set the track stored in
     * pendingRingtoneType as ringtone, notification or alarm sound when the first result is a
     * grant; an empty result array counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending codes are cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED repeats the expansion, and
        // SAVED reloads the saved copy if it is younger than one day.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus expandStatus = Audio230757_PlaylistManager.loadStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that this instance is being recreated; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, menu flags and status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is running, so its presence tells onCreate a
        // fetch was interrupted.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service, registers the three broadcast receivers and syncs the seek bar;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start, even if onStart runs again before the connection
        // arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running.
            this.bindService(startIntent, this.audioConnection, 1);
        }
        // Each receiver is registered only if not already present, and onStop unregisters and
        // clears it.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs last so the bar reflects the service if it is already connected; onServiceConnected
        // runs it again on connect.
        this.refreshSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache scan, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // isSaving keeps a second save from starting while one is in progress.
        if (this.playlistExpandable && !Audio230757_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // A binding is undone whether or not it has connected yet. Clearing bindRequested lets the
        // next onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again after a restart rather than kept.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Receives the toolbar colours. rgb of -1 means no colour, so the control bar background is
     * left as is; bodyTextRgb goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
        if (rgb != -1) {
            LinearLayout mediaControls;
            this.toolbarColor = rgb;
            if ((mediaControls = (LinearLayout)this.findViewById(R.id.music_controls)) != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this playlist, otherwise they move the local
     * cursor and redraw rows; shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current row, or at 0 without a playlist.
                    startIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    Audio230757.eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Without the service on this list, previous only moves the highlighted row;
                // nothing plays.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String toastMsg;
                // Sequential becomes shuffle with the on toast; any other mode becomes sequential
                // with the off toast.
                Playlist.ShuffleMode theMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    theMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    toastMsg = this.getString(R.string.audio_shuffle_is_off);
                }
                this.setShuffleMode(theMode, toastMsg);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode theMode = this.currentRepeatMode();
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                switch (theMode) {
                    case OFF: {
                        theMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(theMode, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        theMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(theMode, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        theMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(theMode, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * Sets the track at index as the given system sound by starting SetRingtoneService. Checks run
     * in order: external storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast instead. Example: a device
     * without telephony refuses a ringtone but accepts a notification sound.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = this.hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder for resolving asset
                            // paths, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it into the service and rebuild the list; NOT_LOADED falls back
     * to expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; true as well when the service has no list.
                boolean playingThisList = Audio230757.this.audioService != null && (Audio230757.this.audioService.getPlaylist() == null || Audio230757.this.audioService.getPlaylist().isSamePlaylist(Audio230757.this.playlist));
                Playlist.RepeatMode repeatMode = Audio230757.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230757.this.currentShuffleMode();
                // The manager's result is read from its static slot; null leaves everything
                // unchanged.
                Playlist playlist = Audio230757_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio230757.this.playlist = playlist;
                    Audio230757.this.playlist.repeatMode = repeatMode;
                    Audio230757.this.playlist.shuffleMode = shuffleMode;
                    // Runs before setupAdapter so the service's current index and state are copied
                    // onto the new list first.
                    Audio230757.this.syncServicePlaylist(Audio230757.this.playlist);
                    Audio230757.this.setupAdapter();
                    Audio230757.this.updateShuffleIndicator(Audio230757.this.currentShuffleMode());
                    Audio230757.this.updateRepeatIndicator(Audio230757.this.currentRepeatMode());
                    // The loaded list, now carrying the modes and synced index, is written back to
                    // the file.
                    Audio230757.this.savePlaylist();
                    // The service is given the new list when it held the old one or none, even
                    // when syncServicePlaylist did not hand it over.
                    if (playingThisList) {
                        Audio230757.this.audioService.setPlaylist(Audio230757.this.playlist);
                        Audio230757.this.audioService.startIndex = 0;
                    }
                    Audio230757.this.refreshSeekBar();
                    // The blink resumes if the service is paused on this list.
                    if (Audio230757.this.audioService != null && Audio230757.this.isPlayingCurrentPlaylist() && Audio230757.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio230757.this.blinkHelper != null) {
                        Audio230757.this.blinkHelper.start();
                    }
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt by expansion.
                Audio230757.this.expandPlaylist();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = Audio230757.this.audioService != null && (Audio230757.this.audioService.getPlaylist() == null || Audio230757.this.audioService.getPlaylist().isSamePlaylist(Audio230757.this.playlist));
                Playlist.RepeatMode repeatMode = Audio230757.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230757.this.currentShuffleMode();
                Playlist playlist = Audio230757_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio230757.this.playlist = playlist;
                    Audio230757.this.playlist.repeatMode = repeatMode;
                    Audio230757.this.playlist.shuffleMode = shuffleMode;
                    Audio230757.this.syncServicePlaylist(Audio230757.this.playlist);
                    Audio230757.this.setupAdapter();
                    Audio230757.this.updateShuffleIndicator(Audio230757.this.currentShuffleMode());
                    Audio230757.this.updateRepeatIndicator(Audio230757.this.currentRepeatMode());
                    if (playingThisList) {
                        Audio230757.this.audioService.setPlaylist(Audio230757.this.playlist);
                        Audio230757.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio230757.this.stopRefreshAnimation();
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.Audio230757.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status that is not a PlaylistStatus name.
                String statusValue = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio230757.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's playback on screen. Every broadcast is ignored while the service holds
     * another playlist; otherwise state changes set the buttons, seek bar and blink, position and
     * text changes update the labels, and errors replace the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisList = Audio230757.this.isPlayingCurrentPlaylist();
            if (!playingThisList) {
                return;
            }
            if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.STATE");
                intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets bar and time to zero, shows play, stops the blink with the
                    // label visible, and blanks the title unless it already is the no_track text.
                    case Stopped: {
                        if (Audio230757.this.seekBar == null) {
                            Audio230757.this.seekBar = (SeekBar)Audio230757.this.findViewById(R.id.seekbar);
                        }
                        if (Audio230757.this.seekBar != null) {
                            Audio230757.this.seekBar.setProgress(0);
                        }
                        Audio230757.this.setCurrentTimeText("0:00");
                        Audio230757.this.updatePlayPauseButtons(false);
                        if (Audio230757.this.blinkHelper != null && Audio230757.this.currentTimeView != null) {
                            Audio230757.this.blinkHelper.stop();
                            Audio230757.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio230757.this.statusText != null && !Audio230757.this.statusText.equals(Audio230757.this.getString(R.string.no_track))) {
                            Audio230757.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // position display.
                    case Preparing: {
                        if (Audio230757.this.audioService != null) {
                            Audio230757.this.setTrackTitle(Audio230757.this.audioService.getNowPlayingText());
                        }
                        Audio230757.this.updatePlayPauseButtons(true);
                        if (Audio230757.this.blinkHelper != null && Audio230757.this.currentTimeView != null) {
                            Audio230757.this.blinkHelper.stop();
                            Audio230757.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio230757.this.seekBar != null) {
                            Audio230757.this.seekBar.setProgress(0);
                        }
                        Audio230757.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-syncs the bar, which also restarts the progress loop, and stops
                    // the blink.
                    case Playing: {
                        Audio230757.this.refreshSeekBar();
                        Audio230757.this.updatePlayPauseButtons(true);
                        if (Audio230757.this.blinkHelper != null && Audio230757.this.currentTimeView != null) {
                            Audio230757.this.blinkHelper.stop();
                            Audio230757.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Paused shows play and starts the blink on the time label.
                    case Paused: {
                        Audio230757.this.updatePlayPauseButtons(false);
                        if (Audio230757.this.blinkHelper != null) {
                            Audio230757.this.blinkHelper.start();
                        }
                    }
                }
                // Rows are redrawn after every state change so the playing marker follows.
                RecyclerView.Adapter adapter = Audio230757.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio230757.this.seekBar != null) {
                    int position = intent.getIntExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.SEEK_POSITION", 0);
                    Audio230757.this.seekBar.setProgress(position);
                    Audio230757.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a title other than no_track is
                // blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio230757.this.getString(R.string.no_track);
                } else if (Audio230757.this.audioService != null && Audio230757.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio230757.this.statusText != null && !Audio230757.this.statusText.equals(Audio230757.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio230757.this.setTrackTitle(nowPlayingText);
            } else if ("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio230757.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Binding is requested in onStart and in playTrack. The binder must be a ServiceBinder whose
     * serviceReference yields an AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        // Stores the service, syncs the seek bar and blink, then reconciles playlists: an empty
        // service adopts this list, and a service already holding the same playlist lends its copy
        // to this screen and the adapter. Indicators are refreshed last.
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is expected to be a ServiceBinder; the cast fails otherwise.
            Audio230757.this.audioService = (AudioService)binder.serviceReference.get();
            Audio230757.this.serviceBound = true;
            Audio230757.this.refreshSeekBar();
            if (Audio230757.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio230757.this.blinkHelper != null) {
                Audio230757.this.blinkHelper.start();
            }
            if (Audio230757.this.playlist != null && Audio230757.this.audioService != null) {
                Playlist servicePlaylist = Audio230757.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio230757.this.audioService.setPlaylist(Audio230757.this.playlist);
                    Audio230757.this.audioService.startIndex = 0;
                    Audio230757.this.audioService.setAutoPlay(false);
                } else if (Audio230757.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio230757.this.playlist = servicePlaylist;
                    Audio230757.this.audioService.startIndex = 0;
                    Audio230757.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio230757.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay on first launch happens here if setupAdapter ran before the service was
                // connected, under the same condition: the service is stopped, or paused on another
                // list.
                if (Audio230757.this.pendingRefresh) {
                    if (Audio230757.this.audioService.isStopped() || Audio230757.this.audioService.isPaused() && !Audio230757.this.isPlayingCurrentPlaylist()) {
                        Audio230757.this.playTrack(0);
                    }
                    Audio230757.this.pendingRefresh = false;
                }
            }
            Audio230757.this.updateShuffleIndicator(Audio230757.this.currentShuffleMode());
            Audio230757.this.updateRepeatIndicator(Audio230757.this.currentRepeatMode());
        }

        // Only the bound flag is cleared here.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio230757.this.serviceBound = false;
        }
    };

    /**
     * On connect, takes the cache service and loads the cache file for this screen; on disconnect,
     * clears cacheBound and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio230757.this.cacheService = (AudioCacheService)binder.serviceReference.get();
            Audio230757.this.cacheBound = true;
            Audio230757.this.cacheService.loadCache("Audio230757_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            Audio230757.this.cacheBound = false;
            Audio230757.this.cacheLoader = null;
        }
    };

    /**
     * Row tap from the adapter; negative indexes, such as an unknown position, are ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index >= 0) {
            this.playTrack(index);
            Audio230757.eventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local playlist to index, hands the list to the service and sends a play intent for
     * that index. Nothing is sent without an adapter item or a connected service. When
     * audioService is set but the binding was lost, the same intent rebinds; otherwise the seek
     * bar is synced at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter and is used only to confirm that the row exists.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshSeekBar fetch the now-playing text
            // again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Builds a row's long-press menu with the row index as every item id and the action as group
     * id. Invalid indexes get no items; the track info entry needs a non-null item, and the
     * ringtone entry needs telephony as well as its allow flag.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the current playback state.
    final class CacheStatusTask
    extends AsyncTask {
        /**
         * Every step reads through this field, so it must be set before execute.
         */
        Audio230757 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Readable storage is needed to keep a complete entry, writable storage to start
                // queued downloads.
                boolean allowDelete = StorageUtils.isExternalStorageReadable();
                boolean allowCache = StorageUtils.isExternalStorageWritable();
                if (this.activity.audioService != null) {
                    boolean matchesCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = matchesCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    // The cancel check runs per row, so a cancel from onStop ends the scan early.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem aItem = this.activity.playlist.getItem(i);
                        if (aItem == null) continue;
                        String uri = aItem.uri;
                        // When this list is not the one playing, current is AudioItem.empty(), so
                        // no playing or paused state is given to any entry.
                        boolean matchesCurrentItem = aItem.isSameTrack(current);
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cItem = this.activity.cacheService.getItem(uri);
                            // A complete entry is kept only if storage is readable and the cached
                            // file exists; otherwise it is marked incomplete.
                            if (cItem.complete) {
                                File file;
                                boolean keepItem = false;
                                if (allowDelete && this.activity.cacheService != null && uri != null && uri.length() > 0 && (file = new File(this.activity.cacheService.getPath(uri))).exists()) {
                                    keepItem = true;
                                }
                                if (!keepItem) {
                                    this.activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cItem.state;
                            // Queued entries start downloading when storage is writable, except
                            // uncacheable or live rows.
                            if (allowCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (aItem.isCacheable() && !aItem.stream.isLiveStream()) {
                                    this.activity.cacheService.download(aItem.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchesCurrentList || !matchesCurrentItem)) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track then gets STREAMING or PLAYING while the service
                        // plays, or PAUSED while it is paused.
                        if (!matchesCurrentList || !matchesCurrentItem) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                                continue;
                            }
                            this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            changed = true;
                            continue;
                        }
                        if (!this.activity.audioService.isPaused()) continue;
                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                } else {
                    // Without a service only completeness is checked; no states change.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem aItem = this.activity.playlist.getItem(i);
                        if (aItem == null) continue;
                        String uri = aItem.uri;
                        if (!this.activity.cacheService.contains(uri) || !this.activity.cacheService.getItem(uri).complete) continue;
                        File file;
                        boolean keepItem = false;
                        if (allowDelete && this.activity.cacheService != null && uri != null && uri.length() > 0 && (file = new File(this.activity.cacheService.getPath(uri))).exists()) {
                            keepItem = true;
                        }
                        if (keepItem) continue;
                        this.activity.cacheService.setComplete(uri, false);
                        changed = true;
                    }
                }
            }
            // Returns whether any cache entry changed, boxed as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only after an uncancelled scan that changed something.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
