/*
 * Tests the playlist rules on small lists of asset tracks: how advance and previous move the
 * current index under each repeat mode, how shuffling changes the play order while leaving item
 * indexes alone, the three ways two playlists compare, and a track's round trip through a Parcel.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules that playback and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks are named t0.wav, t1.wav and so on, and every list shares one id, so lists of any
     * size count as the same playlist.
     */
    private static Playlist tracks(int count) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.StreamKind.ASSET));
        }
        return new Playlist("Audio230753/playlist_test", null, items);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With no repeat mode set, advancing past index 2 of 3 returns false and leaves the index
        // unchanged.
        assertFalse("repeat off stops after the last track", playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("a track's end replays it", 2, playlist.getCurrentIndex());
        // Under ONE_TRACK only a track's end replays; a manual advance from 1 still moves on to 2.
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual advance moves on", 2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, advancing from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("repeat all wraps", 0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals("previous stays on the first track", 0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderNotTheItems() {
        Playlist playlist = tracks(6);
        Playlist sequential = tracks(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Indexes still address the items in their stored order, so index 3 is t3.wav after a
        // shuffle.
        assertEquals("t3.wav", playlist.getItemUri(3));

        // Starting at -1 lets the first advance land on the first track in play order; the loop
        // ends when advance returns false after the last.
        playlist.setCurrentIndex(-1);
        Set<Integer> visited = new HashSet<Integer>();
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals("every track plays once", 6, visited.size());

        // A shuffle can come out in the sequential order (1 in 720 for 6 tracks), so up to 20 more
        // are tried.
        for (int attempt = 0; attempt < 20 && playlist.hasSameTracks(sequential); attempt++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameTracks(sequential));
        // Switching back to SEQUENTIAL restores the original order with no reshuffle.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.hasSameTracks(sequential));
    }

    @Test
    public void theThreeComparisons() {
        Playlist playlist = tracks(2);
        Playlist sameId = tracks(3);
        // Same list as the others but a different screen prefix in its id.
        Playlist otherId = new Playlist("Audio230757/playlist_test", null, new ArrayList<AudioItem>());

        assertTrue(playlist.isSamePlaylist(sameId));
        assertFalse(playlist.isSamePlaylist(otherId));
        // Same id, but 2 tracks against 3, so isEqualTo and hasSameTracks are false while
        // isSamePlaylist is true.
        assertFalse(playlist.isEqualTo(sameId));
        assertTrue(playlist.isEqualTo(playlist));
        assertFalse(playlist.hasSameTracks(sameId));
        assertTrue(playlist.hasSameTracks(tracks(2)));
    }

    @Test
    public void anItemSurvivesParceling() {
        AudioItem item = new AudioItem("http://127.0.0.1:1/live", "Radio", "Live", AudioItem.StreamKind.LIVE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewound to 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(AudioItem.isSameTrack(item, copy));
        assertEquals("Live", copy.description);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.stream.isLiveStream());
    }
}
