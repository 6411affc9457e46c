/*
 * Hosts the real services in a Robolectric test and drives them end to end. Service starts are
 * captured, parcelled and delivered to one controller per service class. AsyncTasks run on the
 * real thread pool and are counted. run keeps idling the main looper and delivering starts until
 * nothing is pending. The example sends START, then actions taken from a system property, and
 * prints every AudioCache broadcast with its extras.
 */
package com.elnorel.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Robolectric as the host of AudioCacheService, and the example that starts it:
 * mvn test -Dtest=AudioCacheHost -Dactions="LOAD_CACHE:a.dat DOWNLOAD:http://127.0.0.1:8000/x.mp3"
 * Each intent a service starts goes, parcelled, to the one instance of the service that
 * PackageManager resolves for it; the main looper runs until background work has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    static final String PREFIX = "com.elnorel.music2018.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first delivery and reused, so state such as
     * FileDownloader's downloads survives between intents.
     */
    final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Number of AsyncTask bodies submitted but not yet finished.
     */
    private final AtomicInteger working = new AtomicInteger();
    /**
     * Rises with every delivery, as the system's start IDs do, so stopSelf(startId) behaves as it
     * would on a device.
     */
    private int startId;

    public AudioCacheHost() {
        // Every AsyncTask runs on the real pool, counted, so that run() knows when all are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            this.working.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    this.working.decrementAndGet();
                }
            });
        });
    }

    /**
     * Starts AudioCacheService with START and returns it.
     */
    AudioCacheService start() {
        this.send("START", null, null);
        return (AudioCacheService) this.services.get(AudioCacheService.class).get();
    }

    /**
     * Sends AudioCache.action.{action} with the extra, if any, and runs until all work is done.
     */
    void send(String action, String extra, String value) {
        Intent intent = new Intent(this.app, AudioCacheService.class);
        intent.setAction(PREFIX + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(PREFIX + "extra." + extra, value);
        }
        this.app.startService(intent);
        this.run();
    }

    /**
     * Destroys the service's instance; a later intent creates a new one.
     */
    void destroy(Class<?> type) {
        this.services.remove(type).destroy();
        this.run();
    }

    /**
     * The AudioCache broadcasts sent so far.
     */
    List<Intent> broadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(this.app).getBroadcastIntents()) {
            // Only the service's public broadcasts are kept; loader, saver and downloader
            // broadcasts use other prefixes and are left out.
            if (intent.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Runs until background work and the main looper are idle.
     */
    void run() {
        // Both conditions are needed: a finished task may still have onPostExecute waiting on the
        // looper, and an idle looper may still have tasks running.
        this.runUntil(() -> (this.working.get() == 0) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the main looper and delivers started services until done holds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted results, which may start more services or tasks before the
            // checks below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(this.app).getNextStartedService();
            if (started != null) {
                this.deliver(started);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("work did not finish");
            } else {
                try {
                    // Short sleeps give pool threads time to progress, and the ten-second deadline
                    // turns a hang into a failure.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void deliver(Intent intent) {
        ResolveInfo info = this.app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            throw new IllegalStateException("No service declared for " + intent);
        }
        // The round trip through a Parcel unparcels the extras as real IPC would, so an
        // AudioCacheMap passes through its CREATOR and the service gets a new object.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras class loader must see AudioCacheMap, or reading it from the copied bundle
        // fails.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        Class<? extends Service> type = getType(info);
        ServiceController<? extends Service> controller = this.services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, copy).create();
            this.services.put(type, controller);
        }
        controller.withIntent(copy).startCommand(0, ++this.startId);
    }

    private static Class<? extends Service> getType(ResolveInfo info) {
        try {
            return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The example: START, then each ACTION:value of the system property actions.
     */
    @Test
    public void example() {
        this.start();
        // An unset property splits into one empty string, which the check below skips.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (!action.isEmpty()) {
                // The split is at the first colon only, so 'A:b:c' gives name A and value 'b:c';
                // with no colon the value is empty.
                int colon = action.indexOf(':');
                String name = (colon < 0) ? action : action.substring(0, colon);
                String value = (colon < 0) ? "" : action.substring(colon + 1);
                // Actions ending in _CACHE send FILENAME and all others send FROM_URI, so
                // LOAD_CACHE:a.dat sends FILENAME=a.dat.
                this.send(name, name.endsWith("_CACHE") ? "FILENAME" : "FROM_URI", value);
            }
        }
        for (Intent intent : this.broadcasts()) {
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
    }
}
