/*
 * Codes that ErrorReporter sends by name; the tests see VARIABLE_MISMATCH when a variable is
 * rejected.
 */
package com.apptimize;

public enum ErrorCode
{
    VARIABLE_MISMATCH
}
