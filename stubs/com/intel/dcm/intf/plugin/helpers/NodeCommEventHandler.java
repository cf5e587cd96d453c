/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

/** Receives an asynchronous answer: a result, or the failure that ended the request. */
public interface NodeCommEventHandler {
    int handleEvent(Object result, Throwable exc);
}
