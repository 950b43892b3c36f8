/*
 * A holder with no members; the tests only construct one for TestController.
 */
package com.apptimize;

public class StateHolder
{
}
