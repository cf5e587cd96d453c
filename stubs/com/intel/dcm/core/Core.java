/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.core;

import com.intel.dcm.intf.plugin.helpers.PluginEventHandler;

public class Core {
    private static final Core instance = new Core();
    private final DcControl dcControl = new DcControl();

    public static Core getInstance() {
        return instance;
    }

    public DcControl getDcControl() {
        return dcControl;
    }

    public static class DcControl {
        private PluginEventHandler refreshSshAuthKeyHandler;

        public void setRefreshSshAuthKeyHandler(PluginEventHandler handler) {
            refreshSshAuthKeyHandler = handler;
        }
    }
}
