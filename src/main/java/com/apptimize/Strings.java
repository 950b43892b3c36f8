/*
 * format takes the locale after the pattern, unlike String.format; quote wraps a string in double
 * quotes without escaping any quotes inside it.
 */
package com.apptimize;

import java.util.Locale;

class Strings
{
    static String format(String format, Locale locale, Object... args)
    {
        return String.format(locale, format, args);
    }

    static String quote(String s)
    {
        return "\"" + s + "\"";
    }
}
