/*
 * Immutable pair of the Config and the ErrorReporter, both stored as given, null included.
 */
package com.apptimize;

public class RuntimeState
{
    private final Config config;
    private final ErrorReporter errorReporter;

    public RuntimeState(Config config, ErrorReporter errorReporter)
    {
        this.config = config;
        this.errorReporter = errorReporter;
    }

    public Config getConfig()
    {
        return config;
    }

    public ErrorReporter getErrorReporter()
    {
        return errorReporter;
    }
}
