/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

/** Names a power statistics domain. */
public class StatisticsDomainId {
}
