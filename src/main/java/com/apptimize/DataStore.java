/*
 * Keeps in memory the values chosen for tests and variables, the exposures seen, per-scope user
 * attributes and run listeners, and turns each tracked action into an event map added to the
 * shared EventQueue. markExposed ties these together: it records a time-keyed history entry,
 * stores an ApptimizeTestInfo, calls every listener, and then queues an exposure event. Every
 * event carries the session id made once per store. The getters return copies, so callers cannot
 * add or remove entries through them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** The values the server chose, what ran, the user's attributes, and the events queued for sending. */
public class DataStore
{
    private final EventQueue queue;
    /**
     * Made once per instance, so all events from one store share it, and a new DataStore starts a
     * new session.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final Map<String, ExperimentValue> experimentValues = new HashMap<>();
    /**
     * Keyed by exposure time in milliseconds; the TreeMap keeps the history oldest first.
     */
    private final Map<Long, Map<String, Object>> exposureHistory = new TreeMap<>();
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    /**
     * A scope's inner map is created on first use by scoped() and removed as a whole by
     * clearScopedAttributes.
     */
    private final Map<UserScope, Map<String, Object>> attributes = new EnumMap<>(UserScope.class);
    private final List<Apptimize.OnExperimentRunListener> runListeners = new ArrayList<>();

    public DataStore(EventQueue queue)
    {
        this.queue = queue;
    }

    public void putExperimentValue(ExperimentValue value)
    {
        // A later value with the same name replaces the earlier one.
        experimentValues.put(value.getName(), value);
    }

    public ExperimentValue getExperimentValue(String name)
    {
        return experimentValues.get(name);
    }

    public void markExposed(String name)
    {
        long time = System.currentTimeMillis();
        while (exposureHistory.containsKey(time)) time++;
        exposureHistory.put(time, Collections.singletonMap("name", name));
        // The value is looked up now, so it may be null; a later exposure of the same name
        // replaces this info.
        ApptimizeTestInfo info = new ApptimizeTestInfo(name, getExperimentValue(name));
        testInfos.put(name, info);
        // Listeners run on the caller's thread in the order they were added; one that throws stops
        // the loop, so the later listeners and the exposure event are skipped.
        for (Apptimize.OnExperimentRunListener listener : runListeners)
        {
            listener.onExperimentRun(info);
        }
        trackExposure(name);
    }

    public void trackExposure(String name)
    {
        queue.add(event("exposure", name, null));
    }

    public void setMetric(String name, double value)
    {
        queue.add(event("set_metric", name, value));
    }

    public void recordMetric(String name, double value)
    {
        queue.add(event("record_metric", name, value));
    }

    public void recordEvent(String name, Payload payload, Map<String, Object> metadata)
    {
        // Throws NullPointerException on a null payload; its map becomes the event's value, and
        // the metadata, null included, is added under its own key.
        Map<String, Object> event = event("event", name, payload.getValues());
        event.put("metadata", metadata);
        queue.add(event);
    }

    /**
     * The common shape of every DataStore event. A fresh HashMap each time lets recordEvent add a
     * key, and value may be null, as it is for exposures.
     */
    private Map<String, Object> event(String type, String name, Object value)
    {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("name", name);
        event.put("value", value);
        event.put("session", sessionId);
        return event;
    }

    public void putAttribute(String key, Object value)
    {
        // Unscoped attributes go to the DEVICE scope.
        putScopedAttribute(UserScope.DEVICE, key, value);
    }

    public void putScopedAttribute(UserScope scope, String key, Object value)
    {
        scoped(scope).put(key, value);
    }

    public void putScopedAttributes(UserScope scope, Map<String, Object> values)
    {
        scoped(scope).putAll(values);
    }

    public void clearScopedAttributes(UserScope scope)
    {
        attributes.remove(scope);
    }

    public Map<String, Object> getScopedAttributes(UserScope scope)
    {
        // Returns a copy, so clearing the result leaves the store unchanged; asking for an unused
        // scope creates its empty inner map.
        return new HashMap<>(scoped(scope));
    }

    private Map<String, Object> scoped(UserScope scope)
    {
        return attributes.computeIfAbsent(scope, s -> new HashMap<>());
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return new HashMap<>(testInfos);
    }

    public Map<Long, Map<String, Object>> getExposureHistory()
    {
        // The copy keeps time order; the entry maps are immutable singleton maps.
        return new TreeMap<>(exposureHistory);
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        // There is no duplicate check, so a listener added twice is called twice per exposure.
        runListeners.add(listener);
    }
}
