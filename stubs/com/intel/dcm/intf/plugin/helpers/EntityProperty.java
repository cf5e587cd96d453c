/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

/** Names of the node properties the host hands a plug-in. */
public enum EntityProperty {
    BMC_ADDRESS,
    BMC_USER,
    BMC_PASSWORD,
    MGMT_CONSOLE_URL,
    ENTITY_TYPE
}
