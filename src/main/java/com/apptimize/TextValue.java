/*
 * Adds a text; the tests expect a variable that requires a text to accept only a TextValue with an
 * equal text.
 */
package com.apptimize;

public class TextValue extends ExperimentValue
{
    private final String text;

    public TextValue(String name, Object value, boolean isDefault, Object typedValue, String text)
    {
        super(name, value, isDefault, typedValue);
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
