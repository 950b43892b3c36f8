/*
 * Static getters for ApptimizeVar's package-private fields, so package code can read a variable's
 * settings without public accessors.
 */
package com.apptimize;

class VariableAccessor
{
    static String name(ApptimizeVar<?> var)
    {
        return var.name;
    }

    static <T> T defaultValue(ApptimizeVar<T> var)
    {
        return var.defaultValue;
    }

    static Object expectedValue(ApptimizeVar<?> var)
    {
        return var.expectedValue;
    }

    static String requiredText(ApptimizeVar<?> var)
    {
        return var.requiredText;
    }
}
