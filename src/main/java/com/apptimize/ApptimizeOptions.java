/*
 * An options type with no members; the shown code only constructs it and passes it on.
 */
package com.apptimize;

public class ApptimizeOptions
{
}
