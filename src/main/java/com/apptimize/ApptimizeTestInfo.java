/*
 * Immutable record built by DataStore.markExposed: the exposed name and the value stored for it at
 * that moment, or null if none was stored.
 */
package com.apptimize;

public class ApptimizeTestInfo
{
    private final String name;
    private final ExperimentValue value;

    public ApptimizeTestInfo(String name, ExperimentValue value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public ExperimentValue getValue()
    {
        return value;
    }
}
