/*
 * Scopes keying DataStore's attribute maps; DEVICE also takes unscoped attributes.
 */
package com.apptimize;

public enum UserScope
{
    DEVICE,
    USER
}
