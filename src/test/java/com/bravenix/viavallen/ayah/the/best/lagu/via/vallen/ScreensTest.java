/*
 * Runs the same user-level checks against each of five playlist screens, with one parameterized
 * run per screen name. Before each test the screen is opened through ScreenHost by the title
 * string found under the resource name "<screen>_activity_title". The helpers below then tap
 * views, menu items, rows and context-menu entries, or hand the screen a new playlist by
 * reflection. Each helper calls host.run() before anything is read back from the views or from the
 * shared host.audioService. The tests depend on every screen starting with the same three tones,
 * with the first one already playing.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each playlist screen, opened from the launcher and used as a user uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The "{0}" pattern makes each run's display name the screen string, so a failure names the
     * screen it came from.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each string must serve as a resource-name prefix, as a class-name prefix and as a
        // broadcast-action segment, because the title, the _PlaylistManager class and the
        // PLAYLIST_LOADED action are all built from it.
        return Arrays.asList(new Object[][] {{"Audio230753"}, {"Audio230757"}, {"Audio230763"}, {"Audio230767"}, {"Audio305789"}});
    }

    private final String screen;
    /**
     * This is the asset folder that holds the screen's tracks; live-stream and reloaded playlists
     * reuse it.
     */
    private final String folder;
    /**
     * A new host is made for every test, and host.audioService is read by the assertions after
     * each action.
     */
    private ScreenHost host;
    /**
     * The controller is kept so that a test can drive the first activity through its lifecycle; it
     * is not updated when a test reopens the screen.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The activity is reassigned when a test reopens the screen, so the helpers always act on the
     * newest activity.
     */
    private Activity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
        // substring(5) drops the five-letter prefix, so "Audio230753" gives the folder
        // "Audio230753/playlist_712940_672437_230753". Every parameter shares that prefix length.
        this.folder = screen + "/playlist_712940_672437_" + screen.substring(5);
    }

    @Before
    public void openTheScreen() {
        host = new ScreenHost();
        // A missing resource name gives the identifier 0, and getString(0) then throws, so the
        // test fails during setup.
        int title = host.app.getResources().getIdentifier(screen + "_activity_title", "string", ScreenHost.PACKAGE);
        controller = host.open(host.app.getString(title));
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The click is followed by host.run(), as every action here is, before the caller asserts
     * anything.
     */
    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    /**
     * Dispatches an options-menu selection for the id without opening the menu on screen.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // A fixed 480x800 measure and layout make the RecyclerView bind view holders, which it
        // does not do while unlaid-out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // A position with no bound holder returns null here, and .itemView then throws, so only
        // rows that fit in 800 pixels can be used.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextMenu(int position, int titleId) throws Exception {
        View row = row(position);
        // ContextMenuBuilder is a hidden platform class, so it is constructed by reflection with
        // the activity as its context.
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ReflectionHelpers.ClassParameter.from(Context.class, activity));
        // The row's listener is called directly with a null menuInfo, so the screen's menu code
        // must work without one.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item whose title matches is selected. If nothing matches, nothing is selected
            // and only the later assertions reveal it.
            if (activity.getString(titleId).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
        host.run();
    }

    /** Hands the screen a playlist as its manager does: the current playlist, then PLAYLIST_LOADED. */
    private void loadPlaylist(Playlist playlist) throws Exception {
        // For example, the run for "Audio230753" loads PACKAGE + ".Audio230753_PlaylistManager".
        Class<?> manager = Class.forName(ScreenHost.PACKAGE + "." + screen + "_PlaylistManager");
        // The playlist is set first, so it is already current when the screen reacts to the
        // broadcast below.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, playlist));
        host.app.sendBroadcast(new Intent(ScreenHost.PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
    }

    private Playlist liveStream(String uri) {
        // A one-item playlist whose only item is a LIVE stream; the tests give it either a
        // loopback URL or an unreachable one.
        return new Playlist(folder, null, Arrays.asList(
                new AudioItem(uri, "Radio", "A live stream", AudioItem.StreamKind.LIVE)));
    }

    @Test
    public void theListShowsTheTracksAndPlaysTheFirst() {
        // Three is the length of each screen's starting playlist.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Row 2 is reachable only because row() lays out the whole list first.
        assertEquals("Third tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("First tone", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        host.run();

        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", text(R.id.track_title));
        // The total time is shown as m:ss, and the seek bar's maximum is the track length in
        // milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(ScreenHost.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
        // While a track plays, the pause button is shown and the play button is gone, and the
        // playing row is marked as activated.
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pauseResumeAndStop() {
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping resets the elapsed-time text to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void reopeningTheScreenKeepsWhatPlays() {
        row(1).performClick();
        host.run();
        activity.finish();
        // The finished activity still reports its title, so the same screen is reopened. Playback
        // lives in the host's service, which outlives the activity.
        activity = host.open(activity.getTitle().toString()).get();

        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void closingAPausedScreenStopsTheTimeBlinking() {
        click(R.id.pause);
        // The view is captured before destroy, so it can still be read after the activity is gone.
        View time = view(R.id.time_current);
        // Runs the lifecycle in order, from paused through to destroyed, on the first activity
        // only.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();

        // The blink would turn the time's visibility over every half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An unchanged visibility after half a second shows that no blink step ran after the
        // screen was destroyed.
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void nextAndPrevious() {
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("First tone", host.audioService.getCurrentItem().title);
        assertEquals("First tone", text(R.id.track_title));
    }

    @Test
    public void seekingMovesThePlayback() {
        row(0).performClick();
        host.run();
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Passing fromUser as true makes this act like a drag. 2000 ms shows as "0:02", and the >=
        // check allows playback to have moved on since.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();

        assertTrue(host.audioService.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRemembered() {
        // A single tap on each indicator, from the starting state, gives SHUFFLE and ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // The menu items set the modes directly, and reopening the screen checks that they are
        // stored on the playlist the service holds.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        activity.finish();
        activity = host.open(activity.getTitle().toString()).get();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsWhatPlays() {
        row(2).performClick();
        host.run();
        menu(R.id.share);

        // The share intent's text is "Listening to " followed by the current track's title.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Third tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws Exception {
        // The tags are registered against the same data source the screen opens for track2.wav;
        // any other key makes the shadow return no tags.
        DataSource source = DataSource.toDataSource(host.assetSource(folder + "/track2.wav"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Position 1 is track2.wav, whose tags were registered above.
        contextMenu(1, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album was registered, so the album line is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.description_text)).getText().toString().startsWith("One second of"));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatistics() throws Exception {
        // The stream URL ends in /stream, but the status page is served at /7.html. The lookup
        // must read that page from the stream's server before the server closes at the end of this
        // block.
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song title</body></html>");
            loadPlaylist(liveStream(server.url("/stream")));

            contextMenu(0, R.string.audio_context_menu_track_info);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Song title"));
        String statistics = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The statistics text is the assertion message, so a failure prints it. 12 and 9 are the
        // first and fifth values of the served line.
        assertTrue(statistics, statistics.contains("12 listeners (9 unique)"));
        assertTrue(statistics, statistics.contains("128 kbps"));
    }

    @Test
    public void aTrackBecomesTheNotificationSound() throws Exception {
        // Both permissions are granted before the menu item is used.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // The port-1 URL only has to make a live item; setting a live item as the sound is refused
        // with a toast.
        loadPlaylist(liveStream("http://127.0.0.1:1/stream"));
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistNotLoadedExpandsTheArrays() throws Exception {
        // Without a loaded playlist, the screen builds one from its own arrays, makes it the
        // manager's current playlist and writes it to a file.
        host.app.sendBroadcast(new Intent(ScreenHost.PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        host.run();

        Class<?> manager = Class.forName(ScreenHost.PACKAGE + "." + screen + "_PlaylistManager");
        Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
        assertEquals(3, expanded.size());
        // assertSame shows that the adapter holds the very items of the expanded playlist, not
        // copies of them.
        assertSame(expanded.getItem(2), ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(2));
        // For example, "Audio230753_playlist.json" is expected in the app's files directory.
        assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void aReloadKeepsThePlayingTrack() throws Exception {
        row(1).performClick();
        host.run();
        // The same three assets in a new Playlist object, so the test can check which object the
        // service keeps.
        Playlist reloaded = new Playlist(folder, null, Arrays.asList(
                new AudioItem("track1.wav", "First tone", "", AudioItem.StreamKind.ASSET),
                new AudioItem("track2.wav", "Second tone", "", AudioItem.StreamKind.ASSET),
                new AudioItem("track3.wav", "Third tone", "", AudioItem.StreamKind.ASSET)));
        loadPlaylist(reloaded);

        // The service adopts the new object, and the playing index 1 carries over, so next moves
        // on to the third tone.
        assertSame(reloaded, host.audioService.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Third tone", host.audioService.getCurrentItem().title);
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the Up item. It must start MainActivity and finish the screen.
        menu(android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);
        // This is the toast text the screen shows for this menu item right after opening.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
