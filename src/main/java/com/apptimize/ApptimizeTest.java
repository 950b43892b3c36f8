/*
 * Base for code-block tests; baseline() is the one variant every subclass must define.
 */
package com.apptimize;

/** A code-block test: subclasses add public no-argument variant methods. */
public abstract class ApptimizeTest
{
    public abstract void baseline();
}
