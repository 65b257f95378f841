/*
 * Owns one MediaPlayer at a time together with the current item. Bound clients call setPlaylist,
 * seekTo and the mode setters directly, and started intents carry play, pause, stop, next and
 * previous. Every track start goes through startTrack, which releases the old player, builds a new
 * one and prepares it asynchronously; onPrepared then starts playback, and onCompletion asks the
 * playlist for the next track. Every state change is copied into the playlist and broadcast, and
 * so are track changes, now-playing text, seeks and errors.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. Screens bind it, hand it their playlist and command
 * it with intents whose actions come from the getters below; it reports through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";

    /** Where (ms) the next track that starts begins; used once. */
    int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; every call that needs a prepared player
     * checks it.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current index is used, raised to 0 when
            // negative: a current index of -1 plays track 0. With no playlist the index stays -1
            // and play() does nothing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index == -1 && playlist != null) {
                index = Math.max(0, playlist.getCurrentIndex());
            }
            play(index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A false result from advance or previous starts no new track, so whatever is playing
            // goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PACKAGE + ".audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without interrupting the current track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Playback starts here only when auto-play is on and the state is Stopped, not while
        // playing, paused or preparing.
        if (autoPlay && playlist != null && playbackState == PlaybackState.Stopped) {
            play(Math.max(0, playlist.getCurrentIndex()));
        }
    }

    /** Whether a playlist handed over while nothing plays starts playing at once. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // Both REMOTE and LIVE items count, and only while not stopped.
        return currentItem != null && currentItem.isRemote() && !isStopped();
    }

    /** A track is prepared: position and duration are known. */
    boolean hasTrack() {
        return prepared;
    }

    String getNowPlayingText() {
        return currentItem != null && !isStopped() ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        // -1 means there is no prepared track, which includes the time spent preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The seek is broadcast at once with the requested position, not when the player
            // finishes seeking.
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the value last set on this service is reported.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Plays the track at index; the track that is paused there resumes, one that plays goes on. */
    private void play(int index) {
        // No playlist or an out-of-range index is ignored, and nothing is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index becomes current even when the call goes on only to resume a track or to leave
        // a playing one alone.
        playlist.setCurrentIndex(index);
        // Same track means same uri and title. If that track is playing or preparing it goes on
        // untouched, and if it is paused it resumes.
        if (AudioItem.isSameTrack(item, currentItem) && !isStopped()) {
            if (isPaused()) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing first also clears prepared, so position and duration read -1 until the new
        // track is prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3", while a null or empty folder opens the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Per MediaPlayer's contract the caller may close the descriptor as soon as
                    // setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing, the new title and TRACK_CHANGED are broadcast before prepareAsync, so
            // listeners see the change at once.
            setPlaybackState(PlaybackState.Preparing);
            Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", item.title);
            sendBroadcast(textIntent);
            sendBroadcast(broadcastIntent("TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A positive startIndex seeks before start and is then set to 0; a value of 0 or less
        // starts from the beginning.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** Follows the playlist's repeat and shuffle modes as they are now; stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance with TRACK_ENDED decides from the repeat and shuffle modes; a false result stops
        // playback and releases the player.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; in any other state the request is dropped.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void fail() {
        // The title is empty when no item has been started.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = broadcastIntent("ERROR");
        // unable_to_play_track is formatted with the title.
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, updated on every change here.
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        // Every broadcast action is PACKAGE + ".broadcast." + name, for example
        // ".broadcast.STATE_CHANGED" after the package, with the default category added.
        Intent intent = new Intent(PACKAGE + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
