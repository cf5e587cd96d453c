/*
 * Sits between a system-info query and its caller to choose the device's configuration blocks.
 * From the NodeSysInfo result it takes the firmware type, model and firmware version. It falls
 * back to empty strings and 10 for missing or bad values. It stores what
 * RedfishSpiderConfig.getConfigBlocks returns in the context's currentConfig. The wrapped callback
 * then gets the unchanged result and exception.
 */
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

public class GetNodeSysInfoRedfishCallbackHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler callback;
    private final RedfishContext redfishInstance;

    public GetNodeSysInfoRedfishCallbackHandler(RedfishContext rf, NodeCommEventHandler cb) {
        this.redfishInstance = rf;
        this.callback = cb;
    }

    @Override
    public int handleEvent(Object result, Throwable exc) {
        if (this.redfishInstance != null) {
            String mgmtProcessorType = "";
            String modelNamePattern = "";
            Double minFwVersion = 10d; // Avoid NULL pointer error, when get fw
                                       // version failed.
            // Here we only examine the sysinfo
            if (result != null) {
                NodeSysInfo sysInfo = (NodeSysInfo) result;
                mgmtProcessorType = sysInfo.mngFirmwareType != null ? sysInfo.mngFirmwareType : "";
                modelNamePattern = sysInfo.deviceModel != null ? sysInfo.deviceModel : "";
                try {
                    // A null version makes the ternary give null, and an unparsable one such as
                    // "abc" throws before assigning; either way the finally leaves 10, while "2.5"
                    // gives 2.5.
                    minFwVersion = sysInfo.nodeFirmwareVer != null ? Double.parseDouble(sysInfo.nodeFirmwareVer) : null;
                } catch (Exception e) {
                } finally {
                    if (minFwVersion == null) {
                        minFwVersion = 10d;
                    }
                }
            }
            // This runs even on a null result, selecting with an empty type, an empty model and
            // version 10.
            redfishInstance.currentConfig = RedfishSpiderConfig.getConfigBlocks(mgmtProcessorType, modelNamePattern,
                    minFwVersion);
            System.out.println(redfishInstance.currentConfig);
        }
        // Called even when there is no context, so the caller is always answered.
        callback.handleEvent(result, exc);
        return 0;
    }

}
