/*
 * Stand-in for the Flurry analytics agent, which is not served here. It keeps under the names the
 * app calls: whether a session is active, the session properties and the events the app logs.
 * Registering the app's listener starts a session and tells the listener. Nothing leaves the device.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {
    /** Each logged event as its id followed by its parameters, in the order logged. */
    public static final List<String> loggedEvents = new ArrayList<String>();
    public static final Map<String, String> sessionProperties = new HashMap<String, String>();
    private static boolean sessionActive;

    private a() {}

    /** Whether a session is active. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
    }

    /** Registers the app's session listener and starts a session, telling the listener. */
    public static void a(b listener) {
        synchronized (a.class) {
            if (sessionActive) return;
            sessionActive = true;
        }
        listener.a();
    }

    /** Adds a session property. */
    public static synchronized void a(String name, String value) {
        sessionProperties.put(name, value);
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String eventId, Map<String, String> params) {
        loggedEvents.add(eventId + " " + new HashMap<String, String>(params));
    }
}
