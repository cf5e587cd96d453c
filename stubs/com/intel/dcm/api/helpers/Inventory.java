/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.api.helpers;

public class Inventory {
    private InventoryResourceCategory[] resourceCategories;

    public InventoryResourceCategory[] getResourceCategories() {
        return resourceCategories;
    }

    public void setResourceCategories(InventoryResourceCategory[] resourceCategories) {
        this.resourceCategories = resourceCategories;
    }
}
