/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service, not served here). It keeps
 * the session and the events logged in it on the device instead of sending them.
 */
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlurryAgent {
    private static String sessionKey = null;
    private static final List<String> events = new CopyOnWriteArrayList<String>();

    /**
     * The context is ignored and only the key is kept, unlike Flurry, which uses the context to
     * start its session.
     */
    public static void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
    }

    public static void onEndSession(Context context) {
        sessionKey = null;
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(parameters == null ? eventId : eventId + parameters);
    }

    /** The API key of the open session, or null when no session is open. */
    public static String getSessionKey() {
        return sessionKey;
    }

    public static List<String> getLoggedEvents() {
        return events;
    }
}
