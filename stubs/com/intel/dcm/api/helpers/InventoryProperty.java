/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.api.helpers;

public class InventoryProperty {
    private final String name;
    private final String value;

    public InventoryProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
