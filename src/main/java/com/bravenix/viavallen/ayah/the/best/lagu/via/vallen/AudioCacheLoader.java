/*
 * Background service that loads the audio cache index and broadcasts the outcome. The requested
 * file name is read from FILENAME and echoed in the reply. On success the parsed AudioCacheMap is
 * attached under AUDIO_CACHE with the LOADED action. An unreadable or malformed file gives the
 * ERROR action with no map attached.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Reads the cache index FILENAME from the app's files dir; a missing file is an empty index. */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PACKAGE + ".extra.FILENAME", filename);
        try {
            File file = getFileStreamPath(filename);
            // fromJson throws JSONException for a malformed entry and IllegalArgumentException for
            // an unknown state name; the catch below handles both.
            AudioCacheMap map = file.exists()
                    ? AudioCacheMap.fromJson(new JSONObject(Playlist.readText(new FileInputStream(file))))
                    : new AudioCacheMap();
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(PACKAGE + ".extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply.setAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
