/*
 * Forwards each call unchanged to the matching android.util.Log method (d, i, w, e), so it needs
 * an Android runtime, or Robolectric as in the tests.
 */
package com.apptimize;

class Log
{
    static void debug(String tag, String msg)
    {
        android.util.Log.d(tag, msg);
    }

    static void info(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }

    static void warn(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }

    static void warn(String tag, String msg, Throwable t)
    {
        android.util.Log.w(tag, msg, t);
    }

    static void error(String tag, String msg, Throwable t)
    {
        android.util.Log.e(tag, msg, t);
    }
}
