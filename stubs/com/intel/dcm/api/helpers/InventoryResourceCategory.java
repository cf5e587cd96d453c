/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.api.helpers;

public class InventoryResourceCategory {
    private String type;
    private String name;
    private InventoryProperty[] properties;
    private InventoryResource[] resources;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public InventoryProperty[] getProperties() {
        return properties;
    }

    public void setProperties(InventoryProperty[] properties) {
        this.properties = properties;
    }

    public InventoryResource[] getResources() {
        return resources;
    }

    public void setResources(InventoryResource[] resources) {
        this.resources = resources;
    }
}
