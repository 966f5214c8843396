package com.alvaza.anakbandoffline.donate;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: runs the app's services under Robolectric, which stands in for Android, as
 * {@code adb shell am startservice} would on a device, and prints what the app broadcasts.
 * <pre>mvn -q test -Dtest=StartService -Dam="-n .AudioCacheService -a ACTION --es NAME VALUE ; ..."</pre>
 * Extras: --es (string), --ez (boolean), --ei (int), --el (long). Intents separated by " ; " run
 * one after another, each until the app has nothing left to do.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
    static final String PACKAGE = "com.alvaza.anakbandoffline.donate";
    static final String[] BROADCASTS = {
            PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE",
            PACKAGE + ".AudioCache.broadcast.DOWNLOADING",
            PACKAGE + ".AudioCache.broadcast.DOWNLOADED",
            PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE",
            PACKAGE + ".AudioCache.broadcast.DELETED",
            PACKAGE + ".AudioCache.broadcast.ERROR",
            PACKAGE + ".AudioCache.broadcast.LOADED",
            PACKAGE + ".AudioCache.broadcast.SAVED",
            PACKAGE + ".AudioCache.broadcast.CANCELLED",
            Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            Audioplayer_1603024076_981ded958b_PlaylistManager.getActionPrefix() + "broadcast.ERROR",
    };

    @Test
    public void run() {
        String am = System.getProperty("am", "").trim();
        assertFalse("Give the intents as -Dam=\"-n .AudioCacheService -a ACTION --es NAME VALUE ; ...\"",
                am.isEmpty());
        Host host = new Host(true);
        // " ; " separates intents; each one runs to the end before the next.
        for (String command : am.split(" ; ")) {
            System.out.println("START " + command.trim());
            host.start(parse(command));
        }
    }

    /** An intent from what {@code am startservice} takes. */
    static Intent parse(String command) {
        Intent intent = new Intent();
        String[] words = command.trim().split("\\s+");
        for (int i = 0; i < words.length; ++i) {
            switch (words[i]) {
                case "-n":
                    String name = words[++i];
                    // Takes the part after '/', since am accepts "package/class".
                    String cls = name.substring(name.indexOf('/') + 1);
                    // A leading dot names a class relative to the app's package, as with am.
                    intent.setComponent(new ComponentName(PACKAGE, cls.startsWith(".") ? PACKAGE + cls : cls));
                    break;
                case "-a": intent.setAction(words[++i]); break;
                // Java evaluates arguments left to right: the first word is the name, the second
                // the value.
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                // decode accepts "0x" and "#" hex as well as decimal.
                case "--ei": intent.putExtra(words[++i], Integer.decode(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.decode(words[++i])); break;
                default: throw new IllegalArgumentException("Unknown argument " + words[i]);
            }
        }
        return intent;
    }

    /**
     * Does Android's part: delivers each service start that the app asks for to a live instance
     * of its class, creating it first, lets the work run, destroys the services that stop, and
     * records (and, if asked, prints) each broadcast on the app's public actions.
     */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        /**
         * One live instance per service class, keyed by class name.
         */
        final Map<String, ServiceController<? extends Service>> live = new LinkedHashMap<>();
        private final AtomicInteger runningTasks = new AtomicInteger();
        /**
         * Each start gets a new id, as on a device.
         */
        private int startId = 0;

        Host(final boolean print) {
            // A new process: no LocalBroadcastManager yet, so no receivers of an earlier run.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            final ExecutorService pool = Executors.newCachedThreadPool();
            // AsyncTasks run on real threads; the count lets settle() wait until they have ended.
            ShadowPausedAsyncTask.overrideExecutor(command -> {
                runningTasks.incrementAndGet();
                pool.execute(() -> {
                    try {
                        command.run();
                    } finally {
                        runningTasks.decrementAndGet();
                    }
                });
            });
            IntentFilter filter = new IntentFilter();
            for (String action : BROADCASTS) filter.addAction(action);
            // The category lets broadcasts that carry CATEGORY_DEFAULT still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                    if (print) System.out.println("BROADCAST " + intent.getAction() + " " + intent.getExtras());
                }
            }, filter);
        }

        /** Starts a service as the app would, then runs until nothing is left to do. */
        void start(Intent intent) {
            app.startService(intent);
            settle();
        }

        @SuppressWarnings("unchecked")
        <T extends Service> T get(Class<T> cls) {
            ServiceController<? extends Service> controller = live.get(cls.getName());
            return controller == null ? null : (T) controller.get();
        }

        /** Runs the main looper, the services' workers and AsyncTasks until all are done, 60 s at most. */
        void settle() {
            // Gives up after 60 s rather than hang on work that never ends.
            long deadline = System.currentTimeMillis() + 60000;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (System.currentTimeMillis() < deadline) {
                // busy records whether anything happened this round; only a round with nothing
                // done may end the loop.
                boolean busy = deliverStarted();
                // Services stopped from outside, by stopService, are destroyed here.
                for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; busy = true)
                    destroy(intent.getComponent().getClassName());
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) {
                        // A worker's looper that has quit throws when idled.
                        try {
                            shadowOf(looper).idle();
                        } catch (RuntimeException quit) {
                            // a worker that has ended
                        }
                    }
                }
                main.idle();
                for (String name : new ArrayList<>(live.keySet())) {
                    // Services that called stopSelf are destroyed too.
                    if (shadowOf(live.get(name).get()).isStoppedBySelf()) {
                        destroy(name);
                        busy = true;
                    }
                }
                // Done only when nothing was delivered or destroyed, no task runs, the main looper
                // is idle and no start is pending.
                if (!busy && runningTasks.get() == 0 && main.isIdle()
                        && shadowOf(app).peekNextStartedService() == null)
                    return;
                // A short sleep while background threads work, instead of spinning.
                if (!busy) sleep();
            }
        }

        /** Delivers the service starts that the app has asked for, without waiting for their work. */
        boolean deliverStarted() {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true)
                deliver(intent);
            return delivered;
        }

        private void deliver(Intent intent) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = live.get(name);
            if (controller == null) {
                try {
                    // Created once, with the first intent for its class; later starts reuse it.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("No service " + name, e);
                }
                live.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }

        private void destroy(String name) {
            ServiceController<? extends Service> controller = live.remove(name);
            if (controller != null) {
                controller.destroy();
                // An IntentService's work that has begun runs to its end.
                if (controller.get() instanceof IntentService) {
                    // The worker thread of an IntentService, joined so its begun work ends before
                    // the next step.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    try {
                        looper.getThread().join(60000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        private static void sleep() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
