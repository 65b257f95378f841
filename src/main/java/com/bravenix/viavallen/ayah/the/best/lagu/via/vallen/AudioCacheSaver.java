/*
 * Background service that saves the audio cache index handed to it. The map from AUDIO_CACHE is
 * turned into JSON and written as UTF-8 to a private file named by FILENAME, replacing any earlier
 * content. It always broadcasts one reply that carries the file name: SAVED on success, or ERROR
 * if writing or JSON conversion fails.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the cache index it is handed (AUDIO_CACHE) as FILENAME in the app's files dir. */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PACKAGE + ".extra.AUDIO_CACHE");
        Intent reply = new Intent(PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PACKAGE + ".extra.FILENAME", filename);
        try {
            // MODE_PRIVATE truncates an existing file, so the index is rewritten whole each time.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                // The stream is closed even when the write fails.
                out.close();
            }
        } catch (IOException | JSONException e) {
            reply.setAction(PACKAGE + ".AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
