/*
 * Looks up which variant method of a test to run, runs that public no-argument method by
 * reflection, and falls back to the test's baseline when the method is missing, declares checked
 * exceptions or cannot be called. runTest and runTestByName pick a MethodValue, and
 * invokeTestMethod does the reflection, returning any runtime failure to the caller instead of
 * throwing it. getVariable checks a stored value in several ways before it marks the variable
 * exposed, and most other instance methods forward to store. Static helpers check and read
 * settings from a Properties object. Every message and key comes from strings, which unmask and
 * then decode build once when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TestController
{
    /**
     * Filled once at class load; methods pick entries by fixed index, so inserting, removing or
     * reordering entries here changes every message and key that uses a later index.
     */
    private static final String[] strings = {
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask(""))};

    /**
     * Keys that are allowed in properties checked by {@link #validateProperties(Properties)}.
     */
    final static Set<String> allowedKeys;
    /**
     * Keys go into a HashSet, so two equal decoded keys would collapse into one entry; the set is
     * then wrapped so callers cannot change it.
     */
    static
    {
        Set<String> keys = new HashSet<>();
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        keys.add(decode(unmask("")));
        allowedKeys = Collections.unmodifiableSet(keys);
    }

    public static String defaultName = decode(unmask(""));

    final static Map<String, String> primaryValueMap;
    /**
     * Maps a raw property value to the value that getPrimaryValue returns through lookupMapped; a
     * repeated key keeps only the last put, and the wrapped map is read-only.
     */
    static
    {
        Map<String, String> primaryValueMapMutable = new HashMap<>();
        primaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        primaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        primaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        primaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        primaryValueMap = Collections.unmodifiableMap(primaryValueMapMutable);
    }

    /** @see #primaryValueMap */
    final static Map<String, String> secondaryValueMap;
    /**
     * Built the same way as primaryValueMap and used only by getSecondaryValue; a raw value
     * missing from its keys makes lookupMapped throw ConfigException.
     */
    static
    {
        Map<String, String> secondaryValueMapMutable = new HashMap<>();
        secondaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        secondaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        secondaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        secondaryValueMapMutable.put(decode(unmask("")), decode(unmask("")));
        secondaryValueMap = Collections.unmodifiableMap(secondaryValueMapMutable);
    }

    /**
     * Evaluates to the simple class name, so every log line from this class carries that tag.
     */
    private static final String logTag = TestController.class.getSimpleName();

    /**
     * Collaborators are fixed at construction; most instance methods just forward to store, and
     * flushQueues is the only user of the two queues.
     */
    private final DataStore store;
    private final StateHolder stateStore;
    private final RuntimeState runtime;
    private final Context context;
    private final String appId;
    private final EventQueue primaryQueue;
    private final EventQueue secondaryQueue;
    private final ApptimizeOptions options;

    /**
     * Stores each argument as given, with no null checks, so a null collaborator fails only when a
     * method that uses it runs.
     */
    public TestController(DataStore store, StateHolder stateStore, RuntimeState runtime, Context context,
                          String appId, EventQueue primaryQueue, EventQueue secondaryQueue,
                          ApptimizeOptions options)
    {
        this.store = store;
        this.stateStore = stateStore;
        this.runtime = runtime;
        this.context = context;
        this.appId = appId;
        this.primaryQueue = primaryQueue;
        this.secondaryQueue = secondaryQueue;
        this.options = options;
    }

    /**
     * Returns null when the test has been handled, either by running the chosen method or by
     * calling baseline. It returns a RuntimeException, rather than throwing it, when the user
     * method or the lookup failed that way, so the caller decides whether to rethrow. With a null
     * module it uses the default method name and neither logs the choice nor marks exposure.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, MethodValue module, String testName,
                                                    DataStore store)
    {
        String methodName = strings[17];
        try
        {
            // A module overrides the default name; a null from getMethodName makes getMethod throw
            // NullPointerException, which the outer catch returns.
            if (module != null) methodName = module.getMethodName();
            Method m;
            try
            {
                // getMethod finds only public methods with no parameters, inherited ones included,
                // so a private method or one that takes arguments counts as missing.
                m = test.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                String originalMethodName = methodName;

                // now try alternative method names
                m = null;
                // Only one rewrite is tried: the first substring test that matches wins, and if
                // neither matches no second lookup happens.
                String alternateMethodName = null;
                if (originalMethodName.contains(strings[31]))
                {
                    alternateMethodName = originalMethodName.replace(strings[14], strings[20]);
                }
                else if (originalMethodName.contains(strings[11]))
                {
                    alternateMethodName = originalMethodName.replace(strings[34], strings[32]);
                }
                if (alternateMethodName != null)
                {
                    try
                    {
                        m = test.getClass().getMethod(alternateMethodName);
                        // Later log messages use the name that actually resolved.
                        methodName = alternateMethodName;
                    }
                    catch (NoSuchMethodException e2)
                    {
                        m = null;
                    }
                }
                // With no usable method the test falls back to baseline, and the call reports
                // success by returning null.
                if (m == null)
                {
                    Log.warn(logTag, strings[10] + originalMethodName + strings[19] + testName + strings[16]);
                    methodName = strings[13];
                    test.baseline();
                    return null;
                }
            }

            if (module != null) Log.info(logTag, strings[22] + testName + strings[37] + methodName + strings[30]);

            // now check to see if the user method has any exceptions that we do not support.
            Class[] exceptions = m.getExceptionTypes();
            // Any declared throwable that is not a RuntimeException, a checked exception or an
            // Error type alike, sends the test to baseline, so such a method is never invoked.
            for (Class c : exceptions)
            {
                if (!RuntimeException.class.isAssignableFrom(c))
                {
                    Log.warn(logTag, strings[8] + methodName + strings[15] + testName + strings[28]);
                    methodName = strings[18];
                    test.baseline();
                    return null;
                }
            }

            // Exposure is recorded before the call, so it is kept even if the method then throws;
            // calls with no module or no store are never marked here.
            if (module != null && store != null)
            {
                // mark exposed before invoking
                store.markExposed(Strings.format(strings[25], null, testName));
            }

            // method exists, so invoke it
            try
            {
                m.invoke(test);
                return null;
            }
            catch (IllegalAccessException e)
            {
                // Reached when the method resolves but reflection refuses access, for example a
                // public method on a class that is not public; the test then runs baseline.
                Log.warn(logTag, strings[21] + methodName + strings[26] + testName + strings[33], e);
                methodName = strings[12];
                test.baseline();
                return null;
            }
            catch (InvocationTargetException e)
            {
                // The user method's own RuntimeException is unwrapped and returned, and any other
                // cause, such as an Error, is logged and replaced by baseline.
                if (e.getCause() instanceof RuntimeException)
                {
                    Log.warn(logTag, strings[38] + methodName + strings[36] + testName + strings[7], e);
                    return (RuntimeException)e.getCause();
                }
                else
                {
                    Log.warn(logTag, strings[35] + methodName + strings[23] + testName + strings[29], e);
                    test.baseline();
                }
                return null;
            }
        }
        catch (RuntimeException e)
        {
            // Also catches runtime failures from baseline, markExposed, getMethodName and the
            // reflection calls themselves, and returns them instead of throwing.
            Log.warn(logTag, strings[9] + methodName + strings[27] + testName + strings[24], e);
            return e;
        }
    }

    /**
     * Chooses the module from the experiment value stored under a name built from testName; a
     * missing value or one of another type leaves module null, so invokeTestMethod runs the
     * default method.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test)
    {
        MethodValue module = null;

        try
        {
            // Look up test vars to determine which module to run
            String moduleTestName = Strings.format(strings[55], null, testName);
            ExperimentValue val = store.getExperimentValue(moduleTestName);
            if (val == null)
            {
                Log.debug(logTag, strings[57] + testName + strings[56]);
            }
            else if (val instanceof MethodValue)
            {
                module = (MethodValue) val;
            }
            else
            {
                Log.info(logTag, strings[59] + testName + strings[60]);
            }
        }
        catch (Exception e)
        {
            // A failed lookup skips invokeTestMethod entirely and runs baseline directly,
            // returning any runtime exception that baseline throws.
            Log.error(logTag, strings[58], e);

            try
            {
                test.baseline();
                return null;
            }
            catch (RuntimeException re)
            {
                return re;
            }
        }

        return invokeTestMethod(test, module, testName, store);
    }

    public DataStore getStore()
    {
        return store;
    }

    public StateHolder getStateStore()
    {
        return stateStore;
    }

    public Config getEnvironment()
    {
        return runtime.getConfig();
    }

    public void trackExposure(String eventName)
    {
        store.trackExposure(eventName);
    }

    public void setMetric(String eventName, double value)
    {
        store.setMetric(eventName, value);
    }

    public void recordMetric(String eventName, double value)
    {
        store.recordMetric(eventName, value);
    }

    public void recordEvent(String eventName, Payload payload, Map<String, Object> metadata)
    {
        // The metadata is copied into a new HashMap, so later changes by the caller do not reach
        // the store; a null map throws NullPointerException here.
        store.recordEvent(eventName, payload, new HashMap<>(metadata));
    }

    /**
     * Returns the variable's default unless every check passes. A stored value must exist and must
     * equal the variable's expected value, and when required text is set the value must be a
     * TextValue with exactly that text. Each mismatch is logged and reported as VARIABLE_MISMATCH,
     * while a missing value is only logged at debug level.
     */
    public <T> T getVariable(ApptimizeVar<T> var)
    {
        T val = VariableAccessor.defaultValue(var);
        String name = VariableAccessor.name(var);
        ExperimentValue variableVal = store.getExperimentValue(name);

        if (variableVal == null)
        {
            Log.debug(logTag, strings[47] + Strings.quote(name) + strings[49]);
            return val;
        }

        if (!variableVal.getValue().equals(VariableAccessor.expectedValue(var)))
        {
            Log.warn(logTag, strings[46] + Strings.quote(name) + strings[43] + variableVal.getValue() + strings[45]);

            runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return val;
        }

        final String requiredText = VariableAccessor.requiredText(var);
        if (requiredText != null)
        {
            if (!(variableVal instanceof TextValue))
            {
                Log.warn(logTag, strings[48] + Strings.quote(name) + strings[52]);
                runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return val;
            }

            String varText = ((TextValue)variableVal).getText();
            if (!requiredText.equals(varText))
            {
                Log.warn(logTag, strings[44] + Strings.quote(name) + strings[51] + varText + strings[42]);
                runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return val;
            }
        }

        // Exposure is marked only after all checks pass, and it is marked even when the stored
        // value is flagged as default and the default is returned.
        store.markExposed(name);

        // The cast to T is unchecked, so a stored value of another type surfaces as
        // ClassCastException where the caller uses the result, not here.
        T returnVal = variableVal.isDefault()
                ? val
                : (T)variableVal.getTypedValue();

        Log.info(logTag, strings[41] + Strings.quote(name) + strings[50] + returnVal);

        return returnVal;
    }

    public void putAttribute(String key, Object value)
    {
        store.putAttribute(key, value);
    }

    public void putScopedAttribute(UserScope scope, String key, Object value)
    {
        store.putScopedAttribute(scope, key, value);
    }

    public void putScopedAttributes(UserScope scope, Map<String, Object> attributes)
    {
        store.putScopedAttributes(scope, attributes);
    }

    public void clearScopedAttributes(UserScope scope)
    {
        store.clearScopedAttributes(scope);
    }

    public Map<String, Object> getScopedAttributes(UserScope scope)
    {
        return store.getScopedAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getExposureHistory()
    {
        return store.getExposureHistory();
    }

    public String getSessionId()
    {
        return store.getSessionId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        store.addRunListener(listener);
    }

    /**
     * Checks the given {@code properties}:
     *
     * 1. If any property value is null, or any property key isn't in our
     *    allowed set of keys, a {@link ConfigException} is thrown.
     * 2. Otherwise each value is trimmed of surrounding white space.
     */
    public static void validateProperties(Properties properties)
    {
        try
        {
            // propertyNames also yields keys found only in the defaults list, and it throws
            // ClassCastException if any key is not a String; that exception, like ConfigException,
            // passes through sneakyThrow unchanged.
            Enumeration keys = properties.propertyNames();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                // getProperty returns null for a value that is not a String, so such entries are
                // rejected the same way as null ones.
                String value = properties.getProperty(key);
                if (value == null || !allowedKeys.contains(key))
                {
                    throw new ConfigException(strings[64] + key);
                }

                // trim surrounding white space from values
                properties.setProperty(key, value.trim());
            }
        }
        catch (Throwable t)
        {
            // Rethrows the original throwable without wrapping, so callers see ConfigException
            // itself even though this method declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    public static String getPrimaryValue(Properties properties)
    {
        // An explicit setting wins; otherwise the mapped setting is translated through
        // primaryValueMap, and null means neither is present.
        if (properties.containsKey(strings[2])) return properties.getProperty(strings[1]);
        return lookupMapped(properties, strings[0], primaryValueMap);
    }

    public static String getSecondaryValue(Properties properties)
    {
        if (properties.containsKey(strings[62])) return properties.getProperty(strings[63]);
        return lookupMapped(properties, strings[61], secondaryValueMap);
    }

    public static String getStringProperty(Properties properties)
    {
        if (properties.containsKey(strings[40])) return properties.getProperty(strings[39]);
        return null;
    }

    /**
     * Returns null when propKey is absent, the mapped value when the raw value is a map key, and
     * throws ConfigException otherwise. A raw value that is not a String reads as null, which no
     * key built by decode equals, so it throws too.
     */
    private static String lookupMapped(Properties properties, String propKey,
                                       Map<String, String> map)
    {
        try
        {
            if (properties.containsKey(propKey))
            {
                String value = properties.getProperty(propKey);
                if (!map.containsKey(value))
                {
                    throw new ConfigException(strings[4] + propKey + strings[3] + value);
                }
                return map.get(value);
            }
            return null;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses with Long.parseLong, so "42" gives 42 but " 42" or "4.2" throws ConfigException;
     * values already trimmed by validateProperties parse cleanly, and an absent key gives null.
     */
    public static Long getLongProperty(Properties properties) throws ConfigException
    {
        String s = properties.getProperty(strings[5]);
        if (s != null)
        {
            try
            {
                return Long.parseLong(s);
            }
            catch (NumberFormatException e)
            {
                throw new ConfigException(strings[6]);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Three outcomes: an absent key gives null, "true" in any letter case gives TRUE, and any
     * other text, including "yes" or "1", gives FALSE.
     */
    public static Boolean getBooleanProperty(Properties properties)
    {
        String s = properties.getProperty(strings[65]);
        if (s != null)
        {
            return Boolean.valueOf(s);
        }
        else
        {
            return null;
        }
    }

    public static String getRawProperty(Properties properties)
    {
        return properties.getProperty(strings[54]);
    }

    /**
     * Unlike getBooleanProperty, an absent key reads as false, so callers cannot tell an absent
     * key from an explicit false.
     */
    public static boolean getFlagProperty(Properties properties)
    {
        String flagString = properties.getProperty(strings[53]);
        if (flagString != null)
        {
            return Boolean.valueOf(flagString);
        }
        else
        {
            return false;
        }
    }

    /**
     * Flushes the primary queue first; if that flush throws, the secondary queue is not flushed.
     */
    public void flushQueues()
    {
        primaryQueue.getFlusher().flush();
        secondaryQueue.getFlusher().flush();
    }

    public Context getContext()
    {
        return context;
    }

    public String getAppId()
    {
        return appId;
    }

    public ApptimizeOptions getOptions()
    {
        return options;
    }

    /**
     * Wraps the given names in a new MethodValue, so invokeTestMethod treats them as a selected
     * module and logs the choice. It also marks exposure when store is non-null, and runTest's
     * store lookup is skipped.
     */
    public RuntimeException runTestByName(ApptimizeTest test, String testName, String methodName)
    {
        MethodValue module = new MethodValue(testName, methodName, false, null, null);
        return invokeTestMethod(test, module, testName, store);
    }

    // Short strings carry an extra mask on their single character.
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();
        // Only arrays of exactly one character get the extra mask; empty and longer ones pass
        // through, and the same array is returned for decode to change further.
        if (chars.length != 1) return chars;
        chars[0] ^= 0x18;
        return chars;
    }

    // String xor encoding with a repeating five-character key
    private static String decode(char[] chars)
    {
        int i = 0;
        // The early return is needed because the do-while body reads chars[0] before its first
        // length check.
        if (chars.length == 0) return "";
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 24;
                    break;
            }
            // Changes the caller's array in place; unmask and decode share one array, so both
            // masks apply to a one-character string.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        // Interning makes equal decoded strings one shared instance across the array, the set and
        // the maps.
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the declared
        // RuntimeException result is never produced and only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
