/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

/** The node's system information as the host reads it. */
public class NodeSysInfo {
    public String mngFirmwareType;
    public String deviceModel;
    public String nodeFirmwareVer;
}
