/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.core;

public class PluginLogger {
    public static void debug(String message) {
        if (Boolean.getBoolean("com.intel.dcm.redfish.debug")) {
            System.err.println("DEBUG " + message);
        }
    }

    public static void warn(String message) {
        System.err.println("WARN " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }
}
