/*
 * Checks what the three track-info tasks hand to a single Recorder. AsyncTask work runs inline at
 * execute, so results reach the callbacks only when the main looper is idled. RemoteTrackInfoTask
 * reads a comma-separated status line from a loopback server and either delivers its seven values,
 * or reports an error code followed by the empty StreamInfo. The local-file and asset tasks
 * deliver tags registered with the metadata retriever shadow.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The track-info lookups and what reaches their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a RemoteTrackInfoTask delivers, in order. */
    static final class Recorder implements RemoteTrackInfoTask.LoadCallback, TrackInfoCallback {
        /**
         * Holds one entry per callback, in call order; an error is stored as "<uri> <code>".
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public void onLoaded(StreamInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void runTasksInline() {
        // The background step runs on the calling thread at execute time, while the result is
        // still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void deliver() {
        // Idling the main looper is what delivers a task's result to its callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatusLineGivesTheSevenValues() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The title contains a comma, so it must be everything after the sixth comma, not just
            // the next field.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
            new RemoteTrackInfoTask(recorder).execute(server.url("/stream"));
            deliver();
        }

        StreamInfo info = (StreamInfo) recorder.calls.get(0);
        assertEquals(1, recorder.calls.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeThenAnEmptyResult() throws Exception {
        String stream;
        try (LoopbackServer server = new LoopbackServer()) {
            // A page without the comma-separated values is reported as -3.
            server.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
            stream = server.url("/stream");
            new RemoteTrackInfoTask(recorder).execute(stream);
            deliver();
        }
        assertEquals(stream + " -3", recorder.calls.get(0));
        // assertSame shows that StreamInfo.empty() is one shared instance, sent after the error.
        assertSame(StreamInfo.empty(), recorder.calls.get(1));

        recorder.calls.clear();
        // The server closed when the try block ended, so the same URL now meets a closed port.
        new RemoteTrackInfoTask(recorder).execute(stream);
        deliver();
        assertEquals("a closed port is a network failure", stream + " -2", recorder.calls.get(0));
        assertSame(StreamInfo.empty(), recorder.calls.get(1));
    }

    @Test
    public void fileTasksDeliverTheRegisteredTags() throws Exception {
        // A plain path string is the shadow's key, matching the path given to the local task.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local artist");
        new LocalTrackInfoTask(recorder).execute("/sdcard/song.mp3");
        deliver();
        assertEquals("Local artist", ((TrackInfo) recorder.calls.get(0)).artist);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio230753/playlist_712940_672437_230753/track1.wav");
        // The key is built from the descriptor, offset and length, and must match how the asset
        // task opens the file.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new AssetTrackInfoTask(recorder).execute(asset);
        deliver();
        // Index 1 holds this result, because entry 0 came from the local task above.
        TrackInfo tags = (TrackInfo) recorder.calls.get(1);
        assertEquals("Asset album", tags.album);
        assertEquals("2019", tags.year);
        // No artist was registered for the asset, so it stays null.
        assertNull(tags.artist);
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/7.html", "text/html", "1,1,1,1,1,1,Song");
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(recorder);
            task.execute(server.url("/stream"));
            // The background step has already run inline, but cancelling before the looper is
            // idled means no result reaches the recorder.
            task.cancel(true);
            deliver();
        }
        assertEquals(0, recorder.calls.size());
    }
}
