/*
 * Keeps its own record of which services are alive, keyed by class name, and moves it forward in
 * rounds. step drains the started and stopped intents Robolectric recorded, notes stopSelf calls,
 * and destroys stopped services that no connection holds. runUntil repeats step and moves the main
 * looper's clock on. get and bind both go through controller, which creates a service at most once
 * per lifetime and registers its binder. A service that is destroyed and later started again
 * therefore comes back as a new instance under the same bind actions.
 */
package com.mivorio.dev27966.app211336;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the services the app starts, which Robolectric only records: it
 * creates each started service once, gives it its start commands, destroys it once it is stopped
 * and no connection is bound to it, and idles the main looper in between. The binder of the
 * service created last (that has one) is what bindService hands out, so a service must be
 * running, e.g. through get(), before the app binds to it. Robolectric also lists a bindService
 * intent among the started ones, so it gets a start command too: bind with an intent the service
 * also takes as a start (AudioCacheService's START does nothing).
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An entry lives from creation until destroy removes it. After that, the next start or get
     * builds a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the latest start id given to each class, which step compares with the id passed to
     * stopSelf(id).
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Kept past a service's destruction, so register gives a re-created service's binder the same
     * actions again.
     */
    private final Map<String, String[]> bindActions = new HashMap<>();
    /**
     * Names waiting to be destroyed. A name stays here while a connection is still bound, and a
     * new start takes it out.
     */
    private final Set<String> stopped = new HashSet<>();
    /**
     * One counter shared by all services, so ids rise across classes. The first start gets 1.
     */
    private int startId;

    /** The running service of that class, created first if it is not running. */
    public <T extends Service> T get(Class<T> cls) {
        // The intent has a component but no action. For a service that is not running yet, it is
        // also the intent whose onBind binder gets registered.
        return cls.cast(controller(new Intent(app, cls)).get());
    }

    /**
     * Runs the service and makes bindService hand out its binder for intents with these actions
     * (Robolectric matches a bind intent by action and component), and so for the service that
     * replaces it once it is destroyed.
     */
    public <T extends Service> T bind(Class<T> cls, String... actions) {
        // Stored before get, so that if get creates the service, controller's register already
        // covers these actions.
        bindActions.put(cls.getName(), actions);
        T service = get(cls);
        // Registers again in case the service was already running before this call, and so was
        // registered without these actions.
        register(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        return service;
    }

    private void register(ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        // A class that was never bound has no actions and is registered by component only.
        for (String action : bindActions.getOrDefault(component.getClassName(), new String[0])) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component), component, binder);
        }
    }

    /**
     * Does the system's work until done holds (null: until a round finds nothing to do; work on
     * other threads is not seen) or the time is up; answers whether it ended by done.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean worked = step();
            // With done given, it is checked only after a step, so at least one round always runs
            // even if done already holds.
            if (done != null ? done.getAsBoolean() : !worked) return true;
            // The deadline is checked only after a step, so a timeout of 0 still runs one round.
            if (System.currentTimeMillis() > end) return false;
            if (!worked) {
                // The phone's clock goes on as the real one does, so delayed work comes due.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name its component. One without a component throws a
        // NullPointerException here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // asSubclass throws a ClassCastException if the named class is not a Service.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
            // onBind is called once, at creation, with the intent that caused it. A null binder
            // registers nothing.
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) register(intent.getComponent(), binder);
        }
        return controller;
    }

    private boolean step() {
        // Pending looper work counts as work before idle() runs it.
        boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            String name = intent.getComponent().getClassName();
            // Example: starts with ids 3 and then 5 leave 5 as the latest, so a later stopSelf(3)
            // is ignored and stopSelf(5) stops the service.
            lastStartId.put(name, ++startId);
            // A start after a stop cancels the pending destruction.
            stopped.remove(name);
            // The start creates the service first if needed, then delivers the command with flags
            // 0 and the new id.
            controller(intent).withIntent(intent).startCommand(0, startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            worked = true;
            // A stop for a class that is not running is ignored.
            if (running.containsKey(intent.getComponent().getClassName())) stopped.add(intent.getComponent().getClassName());
        }
        for (String name : running.keySet()) {
            // stopSelf(id) stops a service only when id is its latest start.
            ShadowService service = shadowOf(running.get(name).get());
            if (service.isStoppedBySelf()) {
                worked = true;
                // An id of 0 is taken as stopSelf() with no id, which always stops.
                if (service.getStopSelfId() == 0 || Integer.valueOf(service.getStopSelfId()).equals(lastStartId.get(name))) stopped.add(name);
                // Taken once: a later start makes the service started again.
                ReflectionHelpers.setField(service, "selfStopped", false);
                ReflectionHelpers.setField(service, "stopSelfId", 0);
            }
        }
        // A stopped service lives on while a connection is bound to it, as on a phone.
        for (String name : new ArrayList<>(stopped)) {
            if (!isBound(name)) {
                worked = true;
                stopped.remove(name);
                destroy(name);
            }
        }
        return worked;
    }

    private void destroy(String name) {
        // Removed before destroy, so any later start goes through creation again.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }

    /** Whether a connection is bound to the service of that class (Robolectric keeps which, unexposed). */
    private boolean isBound(String name) {
        // Robolectric's map from each connection to the data of its bind, read through reflection
        // because it is not exposed.
        Map<ServiceConnection, Object> bound = ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // A connection with no recorded data, or with no component, counts as not bound to any
            // service.
            ComponentName component = bound.containsKey(connection) ? ReflectionHelpers.getField(bound.get(connection), "componentNameForBindService") : null;
            if (component != null && name.equals(component.getClassName())) return true;
        }
        return false;
    }
}
