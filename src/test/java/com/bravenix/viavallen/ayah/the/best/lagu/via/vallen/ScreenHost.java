/*
 * Sets up a Robolectric host so whole screens can run: every data source plays for TRACK_MS,
 * AsyncTasks run inline, external storage is mounted, and one AudioService instance is created and
 * registered as the binder that screens receive when they bind. open starts the launcher, clicks
 * the list row with the given title and builds the screen activity it started. run then drains
 * started services, sending playback intents to the shared AudioService and all others to fresh
 * intent service instances, idling the main looper after each one. Asset data sources are keyed by
 * their start offset so that tests can register media for them.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The host's part under Robolectric, which has no media, no service starts and no real threads
 * of its own: every track plays for TRACK_MS, external storage is mounted, the playback service is
 * bound as the screens bind it, and started intents are run by their services. Assets are told apart by their offset in
 * the resource package, so tags can be registered for them.
 */
final class ScreenHost {
    static final String PACKAGE = "com.bravenix.viavallen.ayah.the.best.lagu.via.vallen";
    /**
     * Kept separate from the 2000 ms that AudioServiceTest uses.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        // An asset's source key becomes "asset@" plus its offset in the package; assetSource
        // builds the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, bind).create().get();
        // Any bindService call for AudioService receives this instance's binder, so screens and
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(bind));
    }

    /** Starts the launcher and opens the screen with that title, as a user does. */
    ActivityController<? extends Activity> open(String title) {
        // setup takes the launcher through create, start and resume, so its list is filled.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Clicks every row whose item equals the title; the click records the screen's
                // activity start.
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Built from the started intent, so the screen sees the extras that the launcher put in
        // it.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        // Runs the services the screen started during setup before the test goes on.
        run();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The key of an asset's data source under the transform above. */
    String assetSource(String path) throws java.io.IOException {
        try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
            // Must match the transform set in the constructor, or registered media would not be
            // found.
            return "asset@" + asset.getStartOffset();
        }
    }

    /** Runs the started intents with their services and lets the main thread catch up. */
    void run() {
        // Idles first, so work already posted to the main thread can start its services before the
        // queue is read.
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String service = started.getComponent().getClassName();
            // Playback intents go to the shared instance, so its state carries over between
            // intents.
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(started, 0, 1);
            } else {
                handle(service, started);
            }
            idle();
        }
    }

    /** Runs an intent with a new instance of the intent service it names. */
    static void handle(String className, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
            // A fresh instance for each intent, created but never started through the framework.
            Service service = Robolectric.buildService(type).create().get();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread run what is due, including preparations a few ms away. */
    void idle() {
        // 50 ms covers the 10 ms preparation that the media info gives every source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
