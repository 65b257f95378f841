/*
 * Prints, without asserting anything, the title of the screen chosen through ScreenHost, its
 * tracks numbered from one, and a now-playing line with the service's playback state and the shown
 * times. The output is read from the opened activity's views and adapter, so it shows the same
 * state the screen tests check.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README runs it: the host's part (ScreenHost), then the launcher, the screen
 * chosen there (-Dscreen, by its title) and what it shows once its first track plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ScreenHost host = new ScreenHost();
        // -Dscreen selects a screen by its title; without it, "Playlist 1" is opened.
        Activity screen = host.open(System.getProperty("screen", "Playlist 1")).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter tracks = (PlaylistAdapter) recycler.getAdapter();

        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < tracks.getItemCount(); i++) {
            // Numbering starts at 1, while getItem still takes the zero-based index.
            System.out.println("  " + (i + 1) + ". " + tracks.getItem(i).title + " - " + tracks.getItem(i).description);
        }
        // The state comes from the host's service, while both times come from the screen's own
        // text views.
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " (" + host.audioService.getPlaybackState() + ", "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText() + ")");
    }
}
