/*
 * A fixture that plays the device under Robolectric. Building an AppHost resets the app's static
 * state, starts the shared media server once, makes every media source playable, runs AsyncTask
 * work inline and registers binders for AudioService and AudioCacheService. Tests then call open
 * to launch a screen from the launcher, and settle after each action; settle alternates idling the
 * main looper, delivering started intents and idling IntentService loopers until nothing is left.
 * Service instances live in one map, so a test and the screens reach the same objects.
 */
package com.lantavel.drake.bestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.lantavel.drake.bestsong.stubs.MediaServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's part of a run under Robolectric: the stand-in media server on this machine, a
 * media player that accepts every source, and a system that creates the app's services, binds
 * them and hands them the intents the app starts them with (IntentServices work on their own
 * threads, as on a device, and are destroyed once they stop themselves).
 */
final class AppHost {
    /** The five screens made from one template, whose jobs the tests run on each (the dbe screen has its own test). */
    static final List<Class<?>> TEMPLATE_SCREENS = List.of(Audioplayer_1599738694_7a190ea89d.class,
            Audioplayer_1587709868_8b49991ef8.class, Audioplayer_1587710655_f6e5dea200.class,
            Audioplayer_1587713322_3fa14fc61a.class, Audioplayer_1587714429_aa75cc32d0.class);

    /**
     * Static, so every AppHost in the run shares one server on one port; stopServer sets it to
     * null so the next AppHost starts another.
     */
    private static MediaServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per Service class, created on first use; settle drops an IntentService once it
     * stops itself, so a later start creates a fresh one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts up across every onStartCommand this host delivers, so each start gets a distinct id.
     */
    private int startId;
    /** The screen opened last, to take it through its lifecycle (stop, recreate). */
    ActivityController<? extends Activity> controller;

    AppHost() throws Exception {
        // A new process of the app: no cache map is registered yet.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        // Only the first AppHost, or the first after stopServer, starts the server.
        if (server == null) {
            server = MediaServer.start(MediaServer.DEFAULT_PORT);
        }
        // A fresh start of the app: no receivers are left from an earlier test's screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Every data source reports a 3000 ms duration and no preparation delay, so any URI
        // prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An AsyncTask does its background work as it is started; its result comes through the
        // main looper, which settle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both binders are registered here, before any screen is opened and calls bindService.
        bind(AudioService.class, "com.lantavel.drake.bestsong.audio.action.START");
        bind(AudioCacheService.class, "com.lantavel.drake.bestsong.AudioCache.action.START");
    }

    /** Stops the stand-in media server, as when the remote host is down; the next AppHost starts it again. */
    static void stopServer() {
        server.stop();
        server = null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates the service at most once per type; the cast holds because each
        // key is the class the instance was built from.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Hands the service's binder to the screens that bind it with this action. */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Robolectric hands this binder to a bindService with a matching intent, so the action and
        // component must match those the screens bind with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /** Runs what the app started, and what that started, until nothing is left to do. */
    void settle() throws Exception {
        // Repeats until a whole pass finds neither a started intent nor a stopping IntentService,
        // since each step can post more looper work or start more services.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Started intents carry an explicit component, and its class name picks the
                // service instance.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Each IntentService has its own looper; idling it runs the intents queued
                    // there.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        // Destroyed and removed, so the next intent for this type builds a new
                        // instance.
                        service.onDestroy();
                        services.remove(service.getClass());
                        busy = true;
                    }
                }
            }
        }
    }

    /** The view of a screen's row, once its list is laid out on a 480 x 800 screen. */
    static View row(Activity screen, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out at 480 x 800 so the view holders exist; a position outside that
        // height has no holder, and itemView then throws.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the launcher and taps the row of the given screen, as a user starts it. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = MainActivityTest.listOf(launcher);
        // The row index is the screen's position in MainActivity.SCREENS, and getChildAt only
        // finds rows that are laid out.
        int row = List.of(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup takes the activity through create, start and resume with the intent the launcher
        // sent.
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        controller = opened;
        settle();
        return opened.get();
    }

    /** Recreates the screen open() opened, as the system does when the device turns; gives the new one. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() throws Exception {
        // recreate rebuilds the activity inside the same controller, so get() then returns the new
        // instance.
        controller.recreate();
        settle();
        return (T) controller.get();
    }
}
