/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.api.helpers;

public class InventoryResource {
    private String type;
    private String id;
    private String name;
    private String[] contains;
    private InventoryProperty[] properties;

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContains(String[] contains) {
        this.contains = contains;
    }

    public InventoryProperty[] getProperties() {
        return properties;
    }

    public void setProperties(InventoryProperty[] properties) {
        this.properties = properties;
    }
}
