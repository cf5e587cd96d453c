/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

/** An event the host raises in a plug-in. */
public interface PluginEventHandler {
    int handleEvent() throws PluginOperationFailedException;
}
