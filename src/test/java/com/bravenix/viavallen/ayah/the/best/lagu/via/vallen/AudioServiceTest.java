/*
 * Tests the playback service the way the screens use it: bound through the intent sent at start,
 * then commanded with action intents that carry an optional track index. Every data source reports
 * a TRACK_MS duration and a short preparation delay, and idling the main looper moves playback
 * clock time forward, so preparing, playing and the end of a track are all reached by advancing
 * the looper. The assertions read the service getters, the playlist fields and the ordered list of
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback service, bound and commanded with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    /**
     * Duration of every track in ms; endTrack waits just past it.
     */
    private static final int TRACK_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithAPlaylist() {
        // The host's part: every data source plays for TRACK_MS after a short preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        // The same START action and PLAYER_TYPE 0 extra that a screen binds with.
        Intent bind = new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class)
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // onBind returns a ServiceBinder whose serviceReference holds the service that the tests
        // then command.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(bind);
        service = binder.serviceReference.get();
        // Three asset tracks, indexes 0 to 2, titled First, Second and Third.
        playlist = new Playlist("Audio230753/playlist_712940_672437_230753", null, Arrays.asList(
                new AudioItem("track1.wav", "First", "", AudioItem.StreamKind.ASSET),
                new AudioItem("track2.wav", "Second", "", AudioItem.StreamKind.ASSET),
                new AudioItem("track3.wav", "Third", "", AudioItem.StreamKind.ASSET)));
        service.setPlaylist(playlist);
    }

    /**
     * Pass a negative index to send no TRACK_INDEX extra, as pause, next, previous and stop do.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(PACKAGE + ".extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // 50 ms covers the 10 ms preparation, so a play has reached Playing when send returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Returns every matching broadcast in the order it was sent, so a test can check a whole
     * sequence.
     */
    private List<String> broadcasts(String name, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PACKAGE + ".broadcast." + name).equals(intent.getAction())) {
                values.add(intent.getStringExtra(PACKAGE + ".extra." + extra));
            }
        }
        return values;
    }

    private List<String> states() {
        return broadcasts("STATE_CHANGED", "STATE");
    }

    private void endTrack() {
        // TRACK_MS + 50 = 2050 ms, which takes the current track past its 2000 ms end so
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 50));
    }

    @Test
    public void playPreparesThenPlaysTheChosenTrack() {
        send(service.getPlayAction(), 1);

        // Exactly two state changes: one Preparing, then one Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList("Second"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Second", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(TRACK_MS, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumes() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // Playing the paused track again resumes it: only Playing follows Paused, with no second
        // Preparing.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndPreviousMoveAndPlay() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Second", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals("First", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekReportsThePosition() {
        send(service.getPlayAction(), 0);
        // Called directly rather than through an intent; its POSITION_CHANGED broadcast must be
        // the latest one sent, before any idling.
        service.seekTo(1500);

        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PACKAGE + ".broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(1500, last.getIntExtra(PACKAGE + ".extra.SEEK_POSITION", -1));
        // After idling, the player reports a position at or past the 1500 ms seek point.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() >= 1500);
    }

    @Test
    public void stopStops() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
        // The position reads -1 once playback has stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTracksEndFollowsTheRepeatMode() {
        // Starts on Second; each endTrack lets the current track finish under the repeat mode set
        // before it.
        send(service.getPlayAction(), 1);
        endTrack();
        assertEquals("the next track plays", "Third", service.getCurrentItem().title);

        // Set through the service here, while the next two modes are written straight into the
        // playlist field.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals("repeat one replays", "Third", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        endTrack();
        assertEquals("repeat all wraps", "First", service.getCurrentItem().title);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, Third is the last of three tracks, so its end must stop playback.
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        endTrack();
        assertTrue("repeat off stops after the last", service.isStopped());
    }

    @Test
    public void aTrackThatFailsGivesAnErrorWithAMessage() {
        // Robolectric's player throws this IOException when that path is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IOException("missing"));
        service.setPlaylist(new Playlist("Audio230753/playlist_test", null, Arrays.asList(
                new AudioItem("/sdcard/missing.mp3", "Missing", "", AudioItem.StreamKind.FILE))));

        send(service.getPlayAction(), 0);

        // The message is built from the track's title, Missing.
        assertEquals(Arrays.asList("Unable to play Missing"), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
