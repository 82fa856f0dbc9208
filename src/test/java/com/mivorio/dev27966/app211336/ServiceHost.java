package com.mivorio.dev27966.app211336;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Plays the system's part for the services the app starts, which Robolectric only records: it
 * creates each started service once, gives it its start commands, destroys it when it is stopped,
 * and idles the main looper in between. The binder of the service created last (that has one) is
 * what bindService hands out, so a service must be running, e.g. through get(), before the app
 * binds to it. Robolectric also lists a bindService intent among the started ones, so it gets a
 * start command too: bind with an intent the service also takes as a start (AudioCacheService's
 * START does nothing).
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private int startId;

    /** The running service of that class, created first if it is not running. */
    public <T extends Service> T get(Class<T> cls) {
        return cls.cast(controller(new Intent(app, cls)).get());
    }

    /**
     * Runs the service and makes bindService hand out its binder for intents with these actions
     * (Robolectric matches a bind intent by action and component).
     */
    public <T extends Service> T bind(Class<T> cls, String... actions) {
        T service = get(cls);
        IBinder binder = service.onBind(new Intent(app, cls));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
        return service;
    }

    /**
     * Does the system's work until done holds (null: until a round finds nothing to do; work on
     * other threads is not seen) or the time is up; answers whether it ended by done.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean worked = step();
            if (done != null ? done.getAsBoolean() : !worked) return true;
            if (System.currentTimeMillis() > end) return false;
            if (!worked) {
                // The phone's clock goes on as the real one does, so delayed work comes due.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            }
        }
        return controller;
    }

    private boolean step() {
        boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            lastStartId.put(intent.getComponent().getClassName(), ++startId);
            controller(intent).withIntent(intent).startCommand(0, startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            worked = true;
            destroy(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running.keySet())) {
            // stopSelf(id) stops a service only when id is its latest start.
            ShadowService service = shadowOf(running.get(name).get());
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || Integer.valueOf(service.getStopSelfId()).equals(lastStartId.get(name)))) {
                worked = true;
                destroy(name);
            }
        }
        return worked;
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }
}
