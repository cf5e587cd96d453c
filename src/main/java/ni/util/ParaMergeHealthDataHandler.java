/*
 * Gathers health data from several parallel requests and hands one merged array to a final
 * callback once every request has answered.
 */
package ni.util;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ParaMergeHealthDataHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler externalCallback;
    
    private AtomicInteger countDown;
    
    private Map<String, EntityHealthData> merged;

    public ParaMergeHealthDataHandler(NodeCommEventHandler externalCallback, int subHandlerCount) {
        this.externalCallback = externalCallback;
        // Counts the answers still expected, and an error counts as an answer too. Example:
        // starting at 3, calls bring it to 2, 1, then 0, and only the third call fires the
        // callback. Starting at 0, it goes to -1 first and the callback never fires.
        this.countDown = new AtomicInteger(subHandlerCount);
        this.merged = new HashMap<String, EntityHealthData>();
    }
    
    @Override
    synchronized public int handleEvent(Object unknown, Throwable e) {
        
        int count = this.countDown.decrementAndGet();
        
        // if received error...
        if (e != null) {
            PluginLogger.warn("Error in getting health data: " + e.getMessage());
        }
        // if received result...
        else if (unknown != null && unknown instanceof EntityHealthData[]) {
            EntityHealthData[] items = (EntityHealthData[]) unknown;
            for (EntityHealthData item : items) {
                // Entries are keyed by component name, so a later answer for the same component
                // replaces the earlier one.
                this.merged.put(item.getComponentname(), item);
            }
        }
        
        // check if last callback
        if (count == 0) {
            
            // convert to the desired argument of final callback function
            EntityHealthData[] res = this.merged.values().toArray(new EntityHealthData[0]);
            this.externalCallback.handleEvent(res, null);
        }
        
        return 0;
    }

}
