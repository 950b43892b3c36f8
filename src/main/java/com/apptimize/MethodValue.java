/*
 * Adds the name of the variant method to run; its constructor takes isDefault before value, unlike
 * ExperimentValue's.
 */
package com.apptimize;

public class MethodValue extends ExperimentValue
{
    private final String methodName;

    public MethodValue(String name, String methodName, boolean isDefault, Object value, Object typedValue)
    {
        super(name, value, isDefault, typedValue);
        this.methodName = methodName;
    }

    public String getMethodName()
    {
        return methodName;
    }
}
