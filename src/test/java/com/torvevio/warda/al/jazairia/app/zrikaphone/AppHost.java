package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app under Robolectric: starts the station stand-in, binds the
 * services the activity asks for, runs the services it starts (IntentServices' work on the
 * calling thread), runs AsyncTasks in place, and registers media info for every data source as
 * a device's decoder would.
 */
final class AppHost {
    static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";
    static final int TRACK_MILLIS = 2000;
    private static StationServer station;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<? extends Service>, Intent> bindIntents = new HashMap<>();
    private final Set<Class<?>> started = new HashSet<>();
    ActivityController<Audio253522> controller;

    AppHost() throws IOException {
        synchronized (AppHost.class) {
            if (station == null) {
                try {
                    station = new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/files"));
                    station.start();
                } catch (java.net.BindException e) {
                    // Another Robolectric sandbox of this run already serves it.
                }
            }
        }
        // Each test has a new application: the library's and the app's process-wide singletons
        // start over with it.
        for (String[] field : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {AudioCacheService.class.getName(), "cacheMaps"}}) {
            try {
                Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
                singleton.setAccessible(true);
                singleton.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindIntents.put(AudioService.class, new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bindIntents.put(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /**
     * Launches the manifest's launcher activity and lets it settle.
     */
    Audio253522 launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Audio253522 launch(Intent intent) {
        finish();
        // A bind reaches the running service, or creates one.
        bindIntents.forEach((cls, bind) -> shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), service(cls).onBind(bind)));
        controller = Robolectric.buildActivity(Audio253522.class, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Stops and destroys the launched activity, if any. Its bindings gone, the system destroys
     * each service that was bound but never started.
     */
    void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            settle();
            for (Class<? extends Service> cls : bindIntents.keySet())
                if (!started.contains(cls) && services.containsKey(cls))
                    services.remove(cls).onDestroy();
        }
    }

    /**
     * Runs the main looper and every service started meanwhile until nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            // Robolectric lists bound intents with the started ones; binding starts nothing.
            if (bindIntents.values().stream().noneMatch(next::filterEquals))
                deliver(next);
        }
        throw new AssertionError("The app did not settle");
    }

    /**
     * Delivers one started intent as the system would: an IntentService handles it (CANCEL
     * goes through onStartCommand, as the system runs it on the main thread), any other service
     * gets onStartCommand.
     */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            started.add(cls);
            String action = intent.getAction();
            if (service instanceof IntentService && (action == null || !action.endsWith(".CANCEL"))) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Selects the track context menu's entry of the given group for a row.
     */
    static void selectContextItem(Audio253522 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    static Playlist playlistOf(Audio253522 activity) {
        return ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * Lets simulated time pass, running what falls due.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }
}
