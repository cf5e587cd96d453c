/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginCommunicationException(String message) {
        super(message);
    }
}
