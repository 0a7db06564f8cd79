package com.pelveno.nafs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts, as Android would: Robolectric only records
 * startService, startForegroundService and stopService. Each recorded intent goes to one live
 * instance of its service (created on its first intent), a service that stops itself or is
 * stopped is destroyed, and the main looper and the services' worker loopers are idled.
 */
final class ServiceRunner {
    /**
     * Static, so instances outlive a test unless reset() is called.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Last start id handed out per class; it restarts at 0 for each new instance, so that
     * instance's first start gets 1.
     */
    private static final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Classes whose recorded bindService calls run() skips.
     */
    private static final Set<Class<?>> bound = new HashSet<>();

    private ServiceRunner() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) live.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app(), cls)).create();
            live.put(cls, controller);
            lastStartId.put(cls, 0);
        }
        return controller;
    }

    static <T extends Service> T get(Class<T> cls) {
        ServiceController<?> controller = live.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Makes bindService of cls connect with its live instance's binder. */
    static <T extends Service> T bind(Class<T> cls) {
        // Creates the instance if none is live, so it exists before any start command.
        T service = controller(cls).get();
        bound.add(cls);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
                service.onBind(new Intent(app(), cls)));
        return service;
    }

    /** Delivers every recorded intent and idles the loopers until nothing is pending. */
    static void run() {
        boolean busy = true;
        // Repeats until a pass starts, stops and destroys nothing, since each start or stop can
        // post work or start more services.
        while (busy) {
            busy = false;
            idleLoopers();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> cls = serviceClass(intent);
                // This also drops a real start with no action sent to a bound class.
                if (intent.getAction() == null && bound.contains(cls)) {
                    continue; // Robolectric records bindService as a start too; a bind starts nothing
                }
                ServiceController<? extends Service> controller = controller(cls);
                int startId = lastStartId.get(cls) + 1;
                lastStartId.put(cls, startId);
                controller.withIntent(intent).startCommand(0, startId);
                busy = true;
            }
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                destroy(serviceClass(intent));
                busy = true;
            }
            // Lets work posted by the start commands run before stopSelf calls are checked.
            idleLoopers();
            // Iterates over a copy, because destroy removes entries from live during the loop.
            for (Class<?> cls : live.keySet().toArray(new Class<?>[0])) {
                ShadowService shadow = shadowOf(live.get(cls).get());
                if (shadow.isStoppedBySelf()) {
                    int id = shadow.getStopSelfId();
                    // Cleared so that a later pass does not act on the same stopSelf again.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                    // A stopSelf with a start id destroys the service only if it is the latest:
                    // after starts 1 and 2, stopSelf(1) keeps the service and stopSelf(2) destroys
                    // it. The ids -1 and 0 destroy it regardless.
                    if (id == -1 || id == 0 || id == lastStartId.get(cls)) {
                        destroy(cls);
                        busy = true;
                    }
                }
            }
        }
    }

    /** Runs until done answers true, waiting for real background threads such as downloads. */
    static void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        run();
        // done is checked after each pass; the deadline is checked only once done has answered
        // false.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                // Gives background threads time to work before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    static void reset() {
        // Cleared, so that later intents with no action reach these classes again unless the
        // classes are bound anew.
        bound.clear();
        for (Class<?> cls : live.keySet().toArray(new Class<?>[0])) {
            destroy(cls);
        }
        // Runs any work posted while the services were destroyed.
        idleLoopers();
    }

    private static void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = live.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit component; an intent without one fails here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // A looper whose thread has ended cannot be idled.
            if (looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // a worker that is quitting has nothing more to run
                }
            }
        }
    }
}
