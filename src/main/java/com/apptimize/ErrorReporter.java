/*
 * Queues one event per reported code holding only its type and the code's enum name, with no
 * session id.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter
{
    private final EventQueue queue;

    public ErrorReporter(EventQueue queue)
    {
        this.queue = queue;
    }

    public void report(ErrorCode code)
    {
        Map<String, Object> event = new HashMap<>();
        event.put("type", "error");
        event.put("code", code.name());
        queue.add(event);
    }
}
