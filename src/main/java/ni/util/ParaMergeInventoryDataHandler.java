/*
 * Gathers inventory categories from several parallel requests and combines categories of the same
 * type. It passes one Inventory to the final callback once the expected number of answers has
 * arrived, counting errors as answers. Handling is synchronized on the handler, so the counter and
 * the map change together.
 */
package ni.util;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ParaMergeInventoryDataHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler finalCallback;
    
    private AtomicInteger countDown;
    
    private Map<String, InventoryResourceCategory> merged;
    
    public ParaMergeInventoryDataHandler(NodeCommEventHandler cb, int cbCount) {
        this.finalCallback = cb;
        this.countDown = new AtomicInteger(cbCount);
        this.merged = new HashMap<String, InventoryResourceCategory>();
    }

    @Override
    synchronized public int handleEvent(Object unknown, Throwable e) {

        // The last of cbCount calls brings the count to 0 and builds the Inventory; a count that
        // starts at 0 or has gone below 0 never does.
        int count = this.countDown.decrementAndGet();
        
        // if received error...
        if (e != null) {
            PluginLogger.warn("Error in getting inventory data: " + e.getMessage());
        }
        // if received result...
        else if (unknown != null && unknown instanceof InventoryResourceCategory) {
            InventoryResourceCategory item = (InventoryResourceCategory) unknown;
            
            InventoryResourceCategory hit;
            
            synchronized (this.merged) {
                hit = this.merged.get(item.getType());
            }
            
            // merge if category already exists
            if (hit != null) {
                
                // merge properties
                InventoryProperty[] prop = new InventoryProperty[hit.getProperties().length + item.getProperties().length];
                System.arraycopy(hit.getProperties(), 0, prop, 0, hit.getProperties().length);
                System.arraycopy(item.getProperties(), 0, prop, hit.getProperties().length, item.getProperties().length);
                hit.setProperties(prop);

                // merge resources
                InventoryResource[] res = new InventoryResource[hit.getResources().length + item.getResources().length];
                System.arraycopy(hit.getResources(), 0, res, 0, hit.getResources().length);
                System.arraycopy(item.getResources(), 0, res, hit.getResources().length, item.getResources().length);
                hit.setResources(res);                
            }
            else {
                synchronized (this.merged) {
                    this.merged.put(item.getType(), item);
                }
            }
        }
        
        // check if last callback
        if (count == 0) {
            
            Inventory inv = new Inventory();
            // Categories come out in hash map order, not arrival order.
            inv.setResourceCategories(this.merged.values().toArray(new InventoryResourceCategory[0]));
            
            this.finalCallback.handleEvent(inv, null);            
        }
        
        return 0;
    }

}
