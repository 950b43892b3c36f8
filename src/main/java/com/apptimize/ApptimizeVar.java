/*
 * Keeps a variable's settings in package-private final fields, which VariableAccessor reads for
 * the rest of the package. Nothing here checks that the default fits the expected kind, and null
 * is accepted for every field.
 */
package com.apptimize;

/** A dynamic variable: its name, its default, the kind of value it expects and, if any, the text it requires. */
public class ApptimizeVar<T>
{
    final String name;
    final T defaultValue;
    final Object expectedValue;
    final String requiredText;

    public ApptimizeVar(String name, T defaultValue, Object expectedValue, String requiredText)
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.expectedValue = expectedValue;
        this.requiredText = requiredText;
    }
}
