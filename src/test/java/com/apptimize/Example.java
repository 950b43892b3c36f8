/*
 * Drives a TestController end to end the way an app would, printing each result instead of
 * asserting, so it passes whenever nothing throws. Events and errors go to separate EventQueues
 * under one server url, and the DataStore shares the events queue with the controller. Each value
 * is put into the store before the call that reads it, and the run ends by flushing the queues.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Runs the library as an app would, against the url given by -Dserver (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    public static class Banner extends ApptimizeTest
    {
        public void baseline()
        {
            System.out.println("ran baseline");
        }

        public void green()
        {
            System.out.println("ran green");
        }
    }

    @Test
    public void run()
    {
        // Defaults to localhost port 8080; the url must end in a slash because the paths are
        // appended directly.
        String server = System.getProperty("server", "http://localhost:8080/");
        EventQueue events = new EventQueue(server + "events");
        EventQueue errors = new EventQueue(server + "errors");
        DataStore store = new DataStore(events);
        TestController controller = new TestController(store, new StateHolder(),
                new RuntimeState(new Config(), new ErrorReporter(errors)), RuntimeEnvironment.getApplication(),
                "example-app", events, errors, new ApptimizeOptions());
        // Prints the name and typed value on each exposure, so every successful run below shows up
        // here too.
        controller.addRunListener(info -> System.out.println("listener: ran " + info.getName() + "="
                + info.getValue().getTypedValue()));

        // No value is stored yet, so TestControllerTest expects baseline to run and no exposure to
        // be recorded.
        System.out.println("runTest, no value: " + controller.runTest("banner", new Banner()));
        // The exposure is recorded under this MethodValue's own name, not under "banner", as
        // TestControllerTest checks through getTestInfos.
        store.putExperimentValue(new MethodValue("", "green", false, "method", "green"));
        System.out.println("runTest, green chosen: " + controller.runTest("banner", new Banner()));

        // Kind "int" with typed value 15 fits the first variable below, so 15 is printed; the
        // second asks for "string", so the tests expect its default "none" and a VARIABLE_MISMATCH
        // error.
        store.putExperimentValue(new ExperimentValue("discount", "int", false, 15));
        System.out.println("getVariable discount: " + controller.getVariable(new ApptimizeVar<>("discount", 0, "int", null)));
        System.out.println("getVariable discount as text, kind mismatch: "
                + controller.getVariable(new ApptimizeVar<>("discount", "none", "string", null)));

        controller.recordEvent("purchase", new Payload(Map.of("price", 9.5)), Map.of("screen", "cart"));
        controller.setMetric("level", 3);
        controller.putAttribute("plan", "free");
        controller.putScopedAttribute(UserScope.USER, "country", "NO");
        // DEVICE holds plan from putAttribute, and USER holds only country.
        System.out.println("device attributes: " + controller.getScopedAttributes(UserScope.DEVICE));
        System.out.println("user attributes: " + controller.getScopedAttributes(UserScope.USER));
        System.out.println("test infos: " + controller.getTestInfos().keySet());
        System.out.println("exposure history: " + controller.getExposureHistory());
        System.out.println("session id: " + controller.getSessionId());
        controller.flushQueues();
        System.out.println("flushed to " + server);
    }
}
