/*
 * Holds one parsed SHOUTcast status line; parse builds a fresh instance, while empty() returns one
 * shared instance with every count zero and an empty title.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

/**
 * A SHOUTcast server's statistics, from its status line (/7.html):
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /** The stream status: 0 when the source is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one "no statistics" instance; compare with ==. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** Parses a status line, HTML tags around it allowed; throws NumberFormatException when it is none. */
    static StreamInfo parse(String page) {
        // Tags are stripped and the split stops at seven fields, so commas stay in the song title:
        // 3,1,10,100,5,128,Artist, Live gives the title "Artist, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new NumberFormatException("Not a status line: " + page);
        }
        StreamInfo info = new StreamInfo();
        // A field that is not a whole number also throws NumberFormatException, which
        // RemoteTrackInfoTask reports as code -3.
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.online = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        info.songTitle = values[6].trim();
        return info;
    }
}
