/*
 * Serializable bean for one configuration entry. Its first four fields decide, through
 * RedfishConfigKey, which devices the entry applies to. The rest describe what to fetch and under
 * which category results are reported. Accessors store and return values as given, with no checks.
 */
package ni.redfishlib;

import java.io.Serializable;

public class RedfishConfigBlock implements Serializable{
	/**
	 * Changing this value makes previously serialized blocks fail to deserialize.
	 */
	private static final long serialVersionUID = -8691127076530380321L;
	// MANDATORY: IDs to match configuration to device
	private String typeName;
	private String mgmtProcessorType;
	/**
	 * Used as a regular expression that the device model must match in full.
	 */
	private String modelNamePattern;
	/**
	 * Lower bound: a device matches when its firmware version is at least this value.
	 */
	private Double minFwVersion;
	
	// MANDATORY: Mining logics
	private String category;
	private String displayName;
	private String resourceCategory;
	private String nodeURI;
	private String action;	
    private String childList;
    private String childFilterList;
    /**
     * Typed as Object, so users must cast it to whatever shape was stored.
     */
    private Object values;
    private String valuesFilter;
	
	/**
	 * Package-private, so blocks can be created only inside this package.
	 */
	RedfishConfigBlock() {
	}

	@Override
	public String toString() {
		// Prints only the matching fields, for example "DISK:T:.*:1.0"; unset fields print as
		// null.
		StringBuilder str = new StringBuilder();
		str.append(this.typeName);
		str.append(":");
		str.append(this.mgmtProcessorType);
		str.append(":");
		str.append(this.modelNamePattern);
		str.append(":");
		str.append(this.minFwVersion);
		return str.toString();
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMgmtProcessorType() {
		return mgmtProcessorType;
	}

	public void setMgmtProcessorType(String mgmtProcessorType) {
		this.mgmtProcessorType = mgmtProcessorType;
	}

	public String getModelNamePattern() {
		return modelNamePattern;
	}

	public void setModelNamePattern(String modelNamePattern) {
		this.modelNamePattern = modelNamePattern;
	}

	public String getNodeURI() {
		return nodeURI;
	}

	public void setNodeURI(String nodeURI) {
		this.nodeURI = nodeURI;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getChildList() {
		return childList;
	}

	public void setChildList(String childList) {
		this.childList = childList;
	}

	public String getChildFilterList() {
		return childFilterList;
	}

	public void setChildFilterList(String childFilterList) {
		this.childFilterList = childFilterList;
	}

	public Object getValues() {
		return values;
	}

	public void setValues(Object values) {
		this.values = values;
	}

	public String getValuesFilter() {
		return valuesFilter;
	}

	public void setValuesFilter(String valuesFilter) {
		this.valuesFilter = valuesFilter;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Double getMinFwVersion() {
		return minFwVersion;
	}

	public void setMinFwVersion(Double minFwVersion) {
		this.minFwVersion = minFwVersion;
	}

	public String getResourceCategory() {
		return resourceCategory;
	}

	public void setResourceCategory(String resourceCategory) {
		this.resourceCategory = resourceCategory;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
