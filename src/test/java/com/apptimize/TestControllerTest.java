/*
 * Unit tests for TestController's test runs, variables, attributes and exposure tracking, all
 * against a real DataStore whose events queue is never flushed. The error queue is an EventQueue
 * subclass whose add only appends to errors, so tests can count reported errors directly. The
 * static controller(...) factory is shared with FlushTest. run() stores a MethodValue choosing one
 * method, calls runTest and returns the name of the method that ran.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TestControllerTest
{
    /**
     * Each variant records its name in ran; checked declares a checked exception and failing
     * throws, to probe how runTest treats them.
     */
    public static class Sample extends ApptimizeTest
    {
        String ran;

        public void baseline()
        {
            ran = "baseline";
        }

        public void variant()
        {
            ran = "variant";
        }

        public void checked() throws Exception
        {
            ran = "checked";
        }

        public void failing()
        {
            throw new IllegalStateException("failing");
        }
    }

    private final List<Map<String, Object>> errors = new ArrayList<>();
    /**
     * These tests never flush, so nothing is sent to this url.
     */
    private final EventQueue events = new EventQueue("http://127.0.0.1:9/");
    private final DataStore store = new DataStore(events);
    private final TestController controller = controller(store, events, new EventQueue("http://127.0.0.1:9/")
    {
        @Override
        public void add(Map<String, Object> event)
        {
            errors.add(event);
        }
    });
    private final Sample sample = new Sample();

    static TestController controller(DataStore store, EventQueue queue, EventQueue errorQueue)
    {
        return new TestController(store, new StateHolder(), new RuntimeState(new Config(), new ErrorReporter(errorQueue)),
                RuntimeEnvironment.getApplication(), "app", queue, errorQueue, new ApptimizeOptions());
    }

    private String run(String methodName)
    {
        // Reset so that a run which calls no method returns null rather than the previous result.
        sample.ran = null;
        // Replaces the earlier value under the same name, so each call sees only its own choice.
        store.putExperimentValue(new MethodValue("", methodName, false, "method", null));
        assertNull(controller.runTest("test", sample));
        return sample.ran;
    }

    @Test
    public void runTestRunsChosenVariantAndMarksExposure()
    {
        assertEquals("variant", run("variant"));
        // One successful variant run means exactly one exposure.
        assertEquals(1, controller.getExposureHistory().size());
        assertEquals("variant", ((MethodValue) controller.getTestInfos().get("").getValue()).getMethodName());
    }

    @Test
    public void runTestFallsBackToBaseline()
    {
        // With nothing stored, baseline runs and runTest still returns null.
        assertNull(controller.runTest("test", sample));
        assertEquals("baseline", sample.ran);
        // A method that does not exist, or one that declares a checked exception, falls back to
        // baseline, and no fallback records an exposure.
        assertEquals("baseline", run("missing"));
        assertEquals("baseline", run("checked"));
        assertTrue(controller.getExposureHistory().isEmpty());
    }

    @Test
    public void variantRuntimeExceptionIsReturnedAfterExposure()
    {
        store.putExperimentValue(new MethodValue("", "failing", false, "method", null));
        // The RuntimeException is returned, not thrown, and the exposure is still recorded.
        assertTrue(controller.runTest("test", sample) instanceof IllegalStateException);
        assertEquals(1, controller.getExposureHistory().size());
    }

    @Test
    public void runTestByNameRunsNamedMethod()
    {
        // Runs the named method directly, with no stored value needed.
        assertNull(controller.runTestByName(sample, "test", "variant"));
        assertEquals("variant", sample.ran);
    }

    @Test
    public void getVariableReturnsStoredValueAndMarksExposure()
    {
        store.putExperimentValue(new TextValue("color", "string", false, "red", "text"));
        // The kind and the required text both match, so the stored red wins over the default blue,
        // color is exposed and no error is reported.
        assertEquals("red", controller.getVariable(new ApptimizeVar<>("color", "blue", "string", "text")));
        assertTrue(controller.getTestInfos().containsKey("color"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void getVariableFallsBackToDefault()
    {
        ApptimizeVar<String> var = new ApptimizeVar<>("color", "blue", "string", null);
        assertEquals("blue", controller.getVariable(var));
        // A value flagged as default is ignored without reporting an error.
        store.putExperimentValue(new ExperimentValue("color", "string", true, "red"));
        assertEquals("blue", controller.getVariable(var));
        assertTrue(errors.isEmpty());

        // Three rejections follow, each reported as VARIABLE_MISMATCH: a wrong kind, a plain value
        // where a text is required, and a TextValue with a different text.
        store.putExperimentValue(new ExperimentValue("color", "int", false, 1));
        assertEquals("blue", controller.getVariable(var));
        store.putExperimentValue(new ExperimentValue("color", "string", false, "red"));
        assertEquals("blue", controller.getVariable(new ApptimizeVar<>("color", "blue", "string", "text")));
        store.putExperimentValue(new TextValue("color", "string", false, "red", "other"));
        assertEquals("blue", controller.getVariable(new ApptimizeVar<>("color", "blue", "string", "text")));
        assertEquals(3, errors.size());
        for (Map<String, Object> error : errors)
        {
            assertEquals("VARIABLE_MISMATCH", error.get("code"));
        }
    }

    @Test
    public void attributesStayInTheirScope()
    {
        controller.putAttribute("a", 1);
        controller.putScopedAttributes(UserScope.USER, Map.of("b", 2));
        controller.putScopedAttribute(UserScope.USER, "c", 3);
        assertEquals(Map.of("a", 1), controller.getScopedAttributes(UserScope.DEVICE));
        assertEquals(Map.of("b", 2, "c", 3), controller.getScopedAttributes(UserScope.USER));
        // Clearing the returned copy leaves DEVICE unchanged, as the last assert shows.
        controller.getScopedAttributes(UserScope.DEVICE).clear();
        controller.clearScopedAttributes(UserScope.USER);
        assertTrue(controller.getScopedAttributes(UserScope.USER).isEmpty());
        assertEquals(Map.of("a", 1), controller.getScopedAttributes(UserScope.DEVICE));
    }

    @Test
    public void everyExposureReachesHistoryInfosAndListeners()
    {
        List<String> heard = new ArrayList<>();
        controller.addRunListener(info -> heard.add(info.getName()));
        run("variant");
        store.putExperimentValue(new ExperimentValue("color", "string", false, "red"));
        // Ten reads fall within a few milliseconds; markExposed's key bumping keeps all of them,
        // so with the variant run the history holds 11 entries.
        for (int i = 0; i < 10; i++)
        {
            controller.getVariable(new ApptimizeVar<>("color", "blue", "string", null));
        }
        assertEquals(11, controller.getExposureHistory().size());
        assertEquals(11, heard.size());
        // Listeners hear exposures in order: the first is the MethodValue's name from run, the
        // last is color.
        assertEquals(List.of("", "color"), List.of(heard.get(0), heard.get(10)));
        // Infos are keyed by name, so the ten color exposures share one entry: 2 in all.
        assertEquals(2, controller.getTestInfos().size());
    }
}
