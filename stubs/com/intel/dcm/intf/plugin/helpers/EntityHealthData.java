/* Stand-in for the host program's plug-in API (not this project's code): only the members the plug-in calls. */
package com.intel.dcm.intf.plugin.helpers;

/** One component's health: status is kept as the very string given. */
public class EntityHealthData {
    private final String componentname;
    private String status;
    private String desc;

    public EntityHealthData(String component, String status, String desc) {
        this.componentname = component;
        this.status = status;
        this.desc = desc;
    }

    public String getComponentname() {
        return componentname;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
