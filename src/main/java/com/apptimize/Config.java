/*
 * An empty configuration type that RuntimeState only stores and returns.
 */
package com.apptimize;

public class Config
{
}
