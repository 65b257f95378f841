/*
 * Calls SetRingtoneService.onHandleIntent on a created service, using the same extras the screens
 * send, and learns the outcome from the last broadcast the app sent. An existing asset from the
 * given folder ends up as a copy in a notifications directory, registered as the default
 * notification sound. A missing asset yields the ERROR action and leaves no default set.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** SetRingtoneService, started as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and the result actions all share this prefix.
     */
    private static final String PREFIX = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String setAsNotificationSound(String asset) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "First", "", AudioItem.StreamKind.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio230753/playlist_712940_672437_230753");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent directly runs the work on the test thread, so it is finished when
        // this call returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts; if nothing was sent, get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheNotificationSound() {
        assertEquals(PREFIX + "RINGTONE_SET", setAsNotificationSound("track1.wav"));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The DATA column of the sound's row gives the path of the copied file.
        Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        row.close();
        // The copy's parent directory must be named Environment.DIRECTORY_NOTIFICATIONS.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertEquals(8044, copy.length());
    }

    @Test
    public void aMissingAssetChangesNothing() {
        assertEquals(PREFIX + "ERROR", setAsNotificationSound("missing.wav"));
        // A null default shows that the failed copy set no sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
