/*
 * Runs one HTTP GET off the main thread for a stream's status page and hands the parsed StreamInfo
 * back through LoadCallback. doInBackground keeps the uri and an error code in fields, which
 * onPostExecute reads on the main thread. On failure onError comes first and then onLoaded with
 * StreamInfo.empty(), so every finished task calls onLoaded exactly once.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast statistics from /7.html on its server; execute with the
 * stream's uri. Results reach the callback on the main thread; a cancelled task delivers nothing.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface LoadCallback {
        void onLoaded(StreamInfo info);

        /** code: -1 an unusable address or no page, -2 a network failure, -3 a page that does not parse. */
        void onError(String uri, int code);
    }

    private final LoadCallback callback;
    /**
     * Set in doInBackground so onError can name the address after a failure.
     */
    private String uri;
    private int error;

    RemoteTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            if (stream.getHost().length() == 0) {
                throw new MalformedURLException(uri);
            }
            // A path starting with / replaces the stream's own path: the scheme, host and port are
            // kept and the path becomes /7.html. A non-HTTP connection fails the cast and also
            // counts as -1.
            HttpURLConnection http = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try {
                // SHOUTcast answers a browser with the status page, other clients with the stream.
                http.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36");
                // Fifteen seconds each to connect and to read before an IOException ends the
                // attempt as -2.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                return StreamInfo.parse(Playlist.readText(http.getInputStream()));
            } finally {
                http.disconnect();
            }
        } catch (MalformedURLException | ClassCastException e) {
            error = -1;
        } catch (IOException e) {
            error = -2;
        } catch (NumberFormatException e) {
            error = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onError(uri, error);
            info = StreamInfo.empty();
        }
        callback.onLoaded(info);
    }
}
