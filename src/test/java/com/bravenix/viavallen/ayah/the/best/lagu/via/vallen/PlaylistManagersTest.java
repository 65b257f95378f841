/*
 * Runs the same playlist-manager tests once for each of five screens, loading each screen's
 * manager class by its name. Each manager is an IntentService whose onHandleIntent is called
 * directly through reflection on the test thread. The current playlist is read and set through
 * static methods, so it is state shared by every instance of a screen's manager: a test sets it,
 * creates a fresh manager, sends one intent and reads the result back. Replies are checked through
 * broadcasts whose names carry the screen's prefix. The expand tests swap the manager's resources
 * for fixed arrays and serve remote lists from a LoopbackServer.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Each screen's playlist manager, handed the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    /**
     * Prefix of every extra name, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is a screen prefix; its manager class is the name plus "_PlaylistManager".
        return Arrays.asList(new Object[][] {
                {"Audio230753"}, {"Audio230757"}, {"Audio230763"}, {"Audio230767"}, {"Audio305789"}});
    }

    private final String screen;
    private final Class<?> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // A missing class makes the constructor throw ClassNotFoundException, which fails that
        // screen's tests.
        this.managerClass = Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
    }

    @SuppressWarnings("unchecked")
    private IntentService createManager() {
        return Robolectric.buildService((Class<IntentService>) managerClass).create().get();
    }

    private Intent intent(String action) {
        // For example PACKAGE + ".Audio230753.PlaylistManager.action.SAVE".
        return new Intent(PACKAGE + "." + screen + ".PlaylistManager.action." + action);
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is opened through reflection and runs synchronously
        // on this thread.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value persists across manager instances of the same class.
        ReflectionHelpers.callStaticMethod(managerClass, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist getCurrentPlaylist() {
        return ReflectionHelpers.callStaticMethod(managerClass, "getCurrentPlaylist");
    }

    /** The last broadcast with this name, or null. */
    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((PACKAGE + "." + screen + ".PlaylistManager.broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    static Playlist twoTracks(String id) {
        return new Playlist(id, "Two tracks", Arrays.asList(
                new AudioItem("one.wav", "One", "First", AudioItem.StreamKind.ASSET),
                new AudioItem("http://127.0.0.1:1/two.mp3", "Two", "Second", AudioItem.StreamKind.REMOTE)));
    }

    private void save(String filename) throws Exception {
        // The id takes the screen prefix, e.g. "Audio230753/playlist_test".
        setCurrentPlaylist(twoTracks(screen + "/playlist_test"));
        handle(createManager(), intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAsJson() throws Exception {
        save("saved.json");

        assertEquals("saved.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.json").length() > 0);
    }

    @Test
    public void loadReadsAFreshFileBack() throws Exception {
        save("fresh.json");
        // Cleared so that only the LOAD can make the playlist current again.
        setCurrentPlaylist(null);

        handle(createManager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "fresh.json"));

        assertNotNull(lastBroadcast("PLAYLIST_LOADED"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(screen + "/playlist_test", loaded.playlistId);
        // hasSameTracks is compared with a playlist whose id differs, so only the tracks are
        // checked.
        assertTrue(loaded.hasSameTracks(twoTracks("any")));
        assertEquals(AudioItem.StreamKind.REMOTE, loaded.getItem(1).stream);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        save("old.json");
        File old = app.getFileStreamPath("old.json");
        // Backdated by 25 hours, which the test expects to be answered with STALE, while the file
        // saved just before loads in the test above.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        handle(createManager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        handle(createManager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // JSON cut off after an opening bracket, which the test expects to give ERROR_LOADING.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        handle(createManager(), intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /** A manager whose resources answer the four track arrays with the given entries. */
    private IntentService managerWithArrays(final String[] files, final String[] types) {
        // Already created, so the resource swap below comes after onCreate.
        IntentService manager = createManager();
        final Context base = manager.getBaseContext();
        final Resources real = base.getResources();
        // Ids 1 to 3 match the ids that expandIntent puts in FILES_RES_ID, TITLES_RES_ID and
        // DESCRIPTIONS_RES_ID; every other id, such as TRACK_TYPES_RES_ID 4, gets the types.
        final Resources arrays = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    case 1: return files;
                    case 2: return new String[] {"Asset title", "List title"};
                    case 3: return new String[] {"Asset description", "List description"};
                    default: return types;
                }
            }
        };
        // Replaces the manager's base context, so its getResources returns the fake arrays while
        // every other call goes to the real base.
        ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        return manager;
    }

    private Intent expandIntent() {
        // Starts from an empty current playlist with the screen's id.
        setCurrentPlaylist(new Playlist(screen + "/playlist_test", null, Arrays.<AudioItem>asList()));
        // SAVE_AFTER_EXPANDING makes the expansion also write expanded.json and broadcast
        // PLAYLIST_SAVED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesARemoteListAndSavesTheResult() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Two entries: "Song A" pointing at the relative a.mp3, and "Radio" with duration -1
            // at an absolute URL.
            server.serve("/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:120,Song A\na.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n");
            IntentService manager = managerWithArrays(
                    new String[] {"one.wav", server.url("/list.m3u")}, new String[] {"asset", "playlist"});

            handle(manager, expandIntent());
        }

        assertNotNull(lastBroadcast("PLAYLIST_EXPANDED"));
        assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
        Playlist expanded = getCurrentPlaylist();
        // One asset plus two list entries gives 3; a.mp3 is resolved against the list's URL, and
        // the Radio entry comes out as a live stream.
        assertEquals(3, expanded.size());
        assertEquals("one.wav", expanded.getItemUri(0));
        assertTrue(expanded.getItemUri(1).endsWith("/a.mp3"));
        assertEquals("Song A", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).stream.isLiveStream());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try (LoopbackServer server = new LoopbackServer()) {
            // The 6-byte body is a single piece, so the client waits about 500 ms after the
            // headers.
            server.serve("/slow.m3u", "audio/x-mpegurl", "a.mp3\n".getBytes("UTF-8"), 500);
            final IntentService manager = managerWithArrays(
                    new String[] {"one.wav", server.url("/slow.m3u")}, new String[] {"asset", "playlist"});
            // Built on the test thread, because it also sets the current playlist.
            final Intent expand = expandIntent();
            Future<?> expansion = worker.submit(() -> {
                handle(manager, expand);
                return null;
            });
            // Waits until the fetch has reached the server, so the cancel lands during the
            // expansion.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));

            // Delivered to the instance that is running the expansion, with start id 2.
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            expansion.get(5, TimeUnit.SECONDS);
        } finally {
            worker.shutdownNow();
        }

        // A cancelled expansion answers ERROR with CANCELLED_EXPANDING and never sends
        // PLAYLIST_EXPANDED.
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast("PLAYLIST_EXPANDED"));
    }
}
