/*
 * Merges inventory from two sources in turn: the first answer starts an inventory request to the
 * redfish monitor with this handler as the callback, and the second call hands the merged
 * Inventory to the external callback. Categories are keyed by name, so a category from the second
 * source replaces the first source's category of the same name.
 */
package ni.util;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.HashMap;
import java.util.Map;

public class SeqMergeInventoryDataHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler externalCallback;
    
    private final NodeMonitoring redfish;
    
    private int phase = 0;
    
    private Map<String, InventoryResourceCategory> merged;
    
    public SeqMergeInventoryDataHandler(NodeCommEventHandler external, NodeMonitoring rf) {
        this.externalCallback = external;
        this.merged = new HashMap<String, InventoryResourceCategory>();
        this.redfish = rf;
    }

    @Override
    synchronized public int handleEvent(Object unknown, Throwable e) {

        this.phase++;
        
        // if received error...
        if (e != null) {
            PluginLogger.warn("Error in getting inventory data: " + e.getMessage());
        }
        
        // check phase...
        switch (this.phase) {
        case 1:
            try {
                this.redfish.getInventoryInformationMeasurement(this);
            }
            catch (Exception e1) {
                PluginLogger.error("Redfish get inventory data error: " + e1.getMessage());
                // A request that throws gets no answer, so skipping to phase 2 sends the first
                // source's categories in this same call.
                this.phase++;
            }
            break;
        }
        
        // if received result...
        if (unknown != null && unknown instanceof Inventory) {
            InventoryResourceCategory[] items = ((Inventory) unknown).getResourceCategories();
            for (InventoryResourceCategory item : items) {
                this.merged.put(item.getName(), item);
            }
        }
        
        // check if last callback
        if (this.phase >= 2) {

            Inventory res = new Inventory();
            res.setResourceCategories(this.merged.values().toArray(new InventoryResourceCategory[0]));
            
            this.externalCallback.handleEvent(res, null); 
        }
        
        return 0;
    }

}
