/*
 * Immutable holder that DataStore keys by name. In the tests, value holds a kind such as "int" or
 * "method" and typedValue holds the real value, and a value marked isDefault makes getVariable
 * return the variable's own default.
 */
package com.apptimize;

/** What the server chose for a test or variable: the kind of its value, and the typed value itself. */
public class ExperimentValue
{
    private final String name;
    private final Object value;
    private final boolean isDefault;
    private final Object typedValue;

    public ExperimentValue(String name, Object value, boolean isDefault, Object typedValue)
    {
        this.name = name;
        this.value = value;
        this.isDefault = isDefault;
        this.typedValue = typedValue;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public Object getTypedValue()
    {
        return typedValue;
    }
}
