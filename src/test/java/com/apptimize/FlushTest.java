/*
 * Checks flushing against a local JDK HttpServer that records each POST body and answers with the
 * status held in the status field. Each test builds a TestController over a fresh DataStore whose
 * queues point at the server, records events through the controller, then flushes repeatedly and
 * inspects the JSON received. stop() runs after each test, and failedPostKeepsEvents also calls it
 * midway so that a flush cannot connect.
 */
package com.apptimize;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FlushTest
{
    private final List<String> posts = new ArrayList<>();
    private int status = 200;
    private HttpServer server;

    /**
     * Port 0 lets the OS choose a free port; the url uses the port actually bound, so a test can
     * restart on the same one.
     */
    private String start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange ->
        {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends no body; status is read on each request, so changing the field
            // changes later answers.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private TestController controller(String url)
    {
        EventQueue queue = new EventQueue(url);
        // Errors use a separate queue on the same url, so any error event would also arrive as a
        // post.
        return TestControllerTest.controller(new DataStore(queue), queue, new EventQueue(url));
    }

    @Test
    public void flushSendsRecordedEventsOnce() throws Exception
    {
        TestController controller = controller(start(0));
        controller.recordEvent("bought", new Payload(Map.of("price", 3)), Map.of("shop", "north"));
        controller.setMetric("level", 2);
        controller.recordMetric("score", 5);
        controller.trackExposure("seen");
        controller.flushQueues();
        // The first flush got 200 and emptied the queue, so the second sends nothing and exactly
        // one body arrives.
        controller.flushQueues();
        assertEquals(1, posts.size());
        JSONArray events = new JSONArray(posts.get(0));
        // Events keep the order they were recorded: event 0 carries the payload map and the
        // metadata, and event 2 has value 5.0.
        assertEquals(4, events.length());
        assertEquals("event", events.getJSONObject(0).getString("type"));
        assertEquals(3, events.getJSONObject(0).getJSONObject("value").getInt("price"));
        assertEquals("north", events.getJSONObject(0).getJSONObject("metadata").getString("shop"));
        assertEquals("level", events.getJSONObject(1).getString("name"));
        assertEquals(5, events.getJSONObject(2).getDouble("value"), 0);
        assertEquals(controller.getSessionId(), events.getJSONObject(3).getString("session"));
    }

    @Test
    public void failedPostKeepsEvents() throws Exception
    {
        TestController controller = controller(start(0));
        int port = server.getAddress().getPort();
        controller.setMetric("level", 2);
        // The 500 answer keeps the metric; after stop the next flush cannot connect and keeps both
        // events.
        status = 500;
        controller.flushQueues();
        stop();
        controller.recordMetric("score", 5);
        controller.flushQueues();
        status = 200;
        start(port);
        controller.flushQueues();
        // One post is the rejected 500 one, and the final post holds both events, since nothing
        // was removed before.
        assertEquals(2, posts.size());
        assertEquals(2, new JSONArray(posts.get(1)).length());
    }
}
