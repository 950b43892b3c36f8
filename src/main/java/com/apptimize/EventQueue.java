/*
 * Collects event maps and POSTs them as one JSON array to a single url. add and the flusher's
 * snapshot and removal lock the EventQueue itself, but the HTTP call runs outside the lock, so add
 * is not blocked during a send. Events stay queued until the server answers 2xx, so a failed batch
 * is sent again, whole, by the next flush.
 */
package com.apptimize;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Events waiting to be sent to one server url. */
public class EventQueue
{
    private static final String logTag = EventQueue.class.getSimpleName();

    private final String url;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Flusher flusher = new Flusher();

    public EventQueue(String url)
    {
        this.url = url;
    }

    public synchronized void add(Map<String, Object> event)
    {
        events.add(event);
    }

    public Flusher getFlusher()
    {
        return flusher;
    }

    public class Flusher
    {
        /** POSTs the queued events as one JSON array on the calling thread; they leave the queue on a 2xx answer. */
        public void flush()
        {
            List<Map<String, Object>> sent;
            synchronized (EventQueue.this)
            {
                // An empty queue sends no request.
                if (events.isEmpty()) return;
                // A snapshot of the events being sent; events added while the request is in flight
                // are not in it.
                sent = new ArrayList<>(events);
            }
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(new JSONArray(sent).toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Integer division takes the hundreds digit: 204 gives 2 and counts as success,
                // while 500 gives 5 and keeps the events.
                if (code / 100 != 2)
                {
                    Log.warn(logTag, url + " answered " + code + "; events kept");
                    return;
                }
                synchronized (EventQueue.this)
                {
                    // Removes only the first sent.size() entries, which are the sent events
                    // because add only appends; events added during the send stay for the next
                    // flush.
                    events.subList(0, sent.size()).clear();
                }
            }
            catch (IOException e)
            {
                Log.warn(logTag, url + " unreachable; events kept", e);
            }
        }
    }
}
