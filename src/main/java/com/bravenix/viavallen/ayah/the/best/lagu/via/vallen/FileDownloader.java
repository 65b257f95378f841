package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".part" file that becomes TO_PATH
 * once whole. Replies with DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, echoing AUTOPLAY.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    private static final String EXTRA = PACKAGE + ".extra.";
    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

    private volatile String currentUri;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is handled at once, on the main thread, for the download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
                HttpURLConnection running = connection;
                if (running != null) {
                    running.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File part = new File(path + ".part");
        cancelled = false;
        currentUri = uri;
        String result;
        try {
            fetch(intent, part);
            if (cancelled) {
                result = "CANCELLED";
            } else if (part.renameTo(new File(path))) {
                result = "DOWNLOADED";
            } else {
                throw new IOException("Can't write " + path);
            }
        } catch (IOException | RuntimeException e) {
            // A cancel disconnects from another thread, which the connection may report either way.
            result = cancelled ? "CANCELLED" : "ERROR";
        } finally {
            connection = null;
            currentUri = null;
        }
        part.delete();
        reply(result, uri, path, autoplay, "ERROR".equals(result) ? getString(R.string.unable_to_download, uri) : null);
    }

    /** Reads the reply into part, after DOWNLOADING; stops early when cancelled. */
    private void fetch(Intent intent, File part) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        connection = http;
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String type = http.getContentType();
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Refused " + type);
            }
            reply("DOWNLOADING", intent.getStringExtra(EXTRA + "FROM_URI"), intent.getStringExtra(EXTRA + "TO_PATH"),
                    intent.getBooleanExtra(EXTRA + "AUTOPLAY", false), null);
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            http.disconnect();
        }
    }

    private void reply(String name, String uri, String path, boolean autoplay, String message) {
        Intent intent = new Intent(PACKAGE + ".FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
