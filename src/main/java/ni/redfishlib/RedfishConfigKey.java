/*
 * Matches a device's identity against a configuration block's selectors. hashCode uses only the
 * processor type, so equals decides the rest. In equals the model regex and the firmware floor
 * come from the argument, which makes equality one-directional.
 */
package ni.redfishlib;

import com.intel.dcm.core.PluginLogger;

import java.util.regex.Pattern;

public class RedfishConfigKey {
	private String managementProcessorType;
	private String modelNamePattern;	
	private Double fwVersion;
	
	/**
	 * Built from a block, the model field holds a pattern and the version holds a minimum.
	 */
	RedfishConfigKey (RedfishConfigBlock item){
		this.managementProcessorType = item.getMgmtProcessorType();
		this.modelNamePattern = item.getModelNamePattern();
		this.fwVersion = item.getMinFwVersion();
	}
	
	/**
	 * Built from a device, the model field holds the actual model name.
	 */
	RedfishConfigKey (String managementProcessorType, String modelNamePattern, double fwVersion){
		this.managementProcessorType = managementProcessorType;
		this.modelNamePattern = modelNamePattern;
		this.fwVersion = fwVersion;
	}
		
	@Override
	public int hashCode(){
		// The processor type must be non-null, both here and in equals.
		return managementProcessorType.hashCode();
	}
	
	// Matches when the other key's model pattern matches this model and this
	// firmware version is at least the other's minimum version
	@Override
	public boolean equals(Object obj){
		if (obj instanceof RedfishConfigKey){
			RedfishConfigKey another = (RedfishConfigKey)obj;
			// Example: {"T", "ModelX", 2.0}.equals({"T", "Model.*", 1.5}) is true, but the reverse
			// is false because the pattern "ModelX" does not match "Model.*".
			if (this.managementProcessorType.equals(another.managementProcessorType)
					&& (Pattern.matches(another.modelNamePattern, this.modelNamePattern))
					&& (this.fwVersion >= another.fwVersion)){
				PluginLogger.debug("{" + this.managementProcessorType + ", " + this.modelNamePattern + ", " + this.fwVersion + "} hit {" + another.managementProcessorType + ", " + another.modelNamePattern + ", " + another.fwVersion +"}");				
				return true;						
			}
			else return false;
		}else return false;
	}

}
