/*
 * Handles each request on IntentService's worker thread. It opens a stream for the track, writes
 * it into the shared audio collection through save, and passes the new row's uri to
 * RingtoneManager as the default for the chosen type. Any IOException or RuntimeException along
 * the way turns the reply into ERROR, and a broadcast is sent either way, so the caller always
 * hears back.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, as RingtoneManager's
 * types): copies it to the public folder for that kind of sound, registers it with MediaStore and
 * sets it as the default. Replies RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and reply action is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Arguments are evaluated left to right, so the source is opened before save starts,
            // and save closes it on every path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, open(item, folder), type));
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
        }
        sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.stream.isLiveStream()) {
            throw new IOException("A live stream has no file to copy");
        } else if (item.isAsset()) {
            // An asset with folder songs and uri a.mp3 opens songs/a.mp3; a null or empty folder
            // opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the sound into the public folder for its type and registers it with MediaStore as that
     * kind of sound, in place of an earlier row for the same file. From Android 10 MediaStore makes
     * the file itself.
     */
    private Uri save(AudioItem item, InputStream in, int type) throws IOException {
        try {
            // Notification and alarm pick their own folders; any other type, ringtone included,
            // goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Rows whose DATA matches the target path are deleted first, so repeating the request
            // leaves one row for the file.
            Cursor earlier = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + " = ?", new String[] {file.getAbsolutePath()}, null);
            if (earlier != null) {
                while (earlier.moveToNext()) {
                    getContentResolver().delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                }
                earlier.close();
            }

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From API 29 the row is inserted first and the sound is written through the uri
            // MediaStore returns. Before that, the file is written at its full path and only then
            // registered, with DATA pointing at it.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = insert(table, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(table, values);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * A null uri means MediaStore refused the row; turning it into an IOException makes
     * onHandleIntent reply ERROR.
     */
    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until the end of the stream; it closes only the output and leaves the
     * input to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
