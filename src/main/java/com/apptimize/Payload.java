/*
 * Wraps event values; DataStore queues this very map, uncopied, as the event's value.
 */
package com.apptimize;

import java.util.Map;

public class Payload
{
    private final Map<String, Object> values;

    public Payload(Map<String, Object> values)
    {
        this.values = values;
    }

    public Map<String, Object> getValues()
    {
        return values;
    }
}
