/*
 * Exercises TestController's static property helpers, which all read one fixed key, and checks
 * their trimming, parsing, defaults and validation.
 */
package com.apptimize;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

public class PropertiesTest
{
    @Test
    public void validatedPropertiesAreTrimmedAndRead() throws ConfigException
    {
        Properties properties = new Properties();
        // Every string reader is expected to trim, giving "42", and the long reader gives 42.
        properties.setProperty("", " 42 ");
        TestController.validateProperties(properties);
        assertEquals("42", TestController.getPrimaryValue(properties));
        assertEquals("42", TestController.getSecondaryValue(properties));
        assertEquals("42", TestController.getStringProperty(properties));
        assertEquals("42", TestController.getRawProperty(properties));
        assertEquals(Long.valueOf(42), TestController.getLongProperty(properties));
        // Both boolean readers give false, not null, for a set value that is not "true".
        assertFalse(TestController.getBooleanProperty(properties));
        assertFalse(TestController.getFlagProperty(properties));
    }

    @Test
    public void propertyRules()
    {
        Properties properties = new Properties();
        assertFalse(TestController.getFlagProperty(properties));
        // With the key unset, the flag reader defaults to false while the boolean reader returns
        // null.
        assertNull(TestController.getBooleanProperty(properties));
        properties.setProperty("", "true");
        assertTrue(TestController.getFlagProperty(properties));
        properties.setProperty("", "many");
        assertThrows(ConfigException.class, () -> TestController.getLongProperty(properties));
        // Any other key makes validateProperties throw, with that key named in the message.
        properties.setProperty("unknown", "1");
        ConfigException e = assertThrows(ConfigException.class, () -> TestController.validateProperties(properties));
        assertTrue(e.getMessage().contains("unknown"));
    }
}
