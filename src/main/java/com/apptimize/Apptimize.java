/*
 * Holds the callback DataStore.markExposed calls with each new test info.
 */
package com.apptimize;

public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(ApptimizeTestInfo info);
    }
}
