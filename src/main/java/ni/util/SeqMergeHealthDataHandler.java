/*
 * Merges health data from two sources, one after the other. The first answer passed in triggers a
 * health data request to the redfish monitor, with this same handler as its callback, and the
 * answer to that request ends the sequence. The phase counter counts calls, and from the second
 * call on the merged array goes to the external callback.
 */
package ni.util;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.HashMap;
import java.util.Map;

public class SeqMergeHealthDataHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler externalCallback;
    
    private final NodeMonitoring redfish;
    
    private int phase = 0; 
    
    private Map<String, EntityHealthData> merged;
    
    public SeqMergeHealthDataHandler(NodeCommEventHandler external, NodeMonitoring rf) {
        this.externalCallback = external;
        this.merged = new HashMap<String, EntityHealthData>();
        this.redfish = rf;
    }

    @Override
    synchronized public int handleEvent(Object unknown, Throwable e) {
        
        // Phase 1 is the first source's answer; phase 2 is the second source's answer, or the
        // first call again if the request failed to start.
        this.phase++;
        
        // if received error...
        if (e != null) {
            PluginLogger.warn("Error in getting health data: " + e.getMessage());
        }
        
        // check phase...
        switch (this.phase) {
        case 1:
            try {
                // The request goes out before this call's own data is merged below.
                this.redfish.getHealthData(this);
            }
            catch (Exception e1) {
                PluginLogger.error("Redfish get health data error: " + e1.getMessage());
                // A request that throws brings no second answer, so the phase is pushed to 2 and
                // this same call sends the first source's data on its own.
                this.phase++;
            }
            break;
        }
 
        // if received result...
        if (unknown != null && unknown instanceof EntityHealthData[]) {
            EntityHealthData[] items = (EntityHealthData[]) unknown;
            for (EntityHealthData item : items) {
                EntityHealthData ipmi = this.merged.get(item.getComponentname());
                
                // A later entry replaces an earlier one for the same component. When both report
                // ERROR, the component is not SYSTEM and the earlier entry has a non-empty
                // description, that description is carried over to the new entry.
                if(ipmi != null && 
                    ipmi.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.ERROR.toString()) &&
                    item.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.ERROR.toString()) &&
                    !ipmi.getComponentname().equals(Component.SYSTEM.toString()) && 
                    (ipmi.getDesc() != null && ipmi.getDesc().length() != 0 )) {
                    item.setDesc(ipmi.getDesc());
                }
                this.merged.put(item.getComponentname(), item);
            }
        }
        
        // check if last callback
        if (this.phase >= 2) {
            // convert to the desired argument of final callback function
            EntityHealthData[] res = this.merged.values().toArray(new EntityHealthData[0]);
            this.externalCallback.handleEvent(res, null);
        }
        
        return 0;
    }

}
