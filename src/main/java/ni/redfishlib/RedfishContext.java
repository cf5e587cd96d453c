/*
 * Serves one device session for the NodeMonitoring interface, speaking Redfish over an
 * asynchronous HTTP client. setNodeProperties fills in address, credentials, port and entity type.
 * connect builds the client from them, probes the service root and reports true or false. The
 * health and inventory queries then scan currentConfig and run one RedfishSpiderEngine per
 * matching block through the shared SequentialHttpRequest, handing each outcome to a merge handler
 * told how many to expect. The power, thermal and sampling operations have empty bodies and never
 * call their handler.
 */
package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.AsyncRedfishCommands;
import ni.util.ParaMergeHealthDataHandler;
import ni.util.ParaMergeInventoryDataHandler;

public class RedfishContext implements NodeMonitoring
{
	/**
	 * Redfish device session object, all operations explicitly & implicitly
	 * depend on the parameters(address, user, password, port) within this
	 * context.
	 */

	private static int defaultTimeout = 15;

	/**
	 * Shared by every spider engine of this context; it is built in connect and dropped in
	 * disconnect.
	 */
	private SequentialHttpRequest redfishRequest = null;

	private String address = "";
	private String user = "";
	private String password = "";
	private String port = "443";
	private String entityType = "";

	/**
	 * True only after the root probe answers with a map; the component queries check it before
	 * sending anything.
	 */
	AtomicBoolean isConnected = new AtomicBoolean(false);
	/**
	 * Created on the first connect and reused after that, so property changes take effect only
	 * once disconnect clears it.
	 */
	AsyncHttpClientStub client = null;

	/**
	 * Passed to setVerifyCert when the client is built.
	 */
	private boolean enableAuth = false;// server certificate verification is off

	// Note: By default, when current config is not set, it will be set in
	// getSystemInfo operation
	List<RedfishConfigBlock> currentConfig;
	
	// This is Redfish plugin's debug flag
	boolean isDebug = Boolean.parseBoolean(System.getProperty("com.intel.dcm.redfish.debug", "false"));

	@Override
	public boolean setNodeProperties(Properties nodeProperties)
	{
		// Each key is optional; an absent key keeps the current value.
		if (nodeProperties.containsKey(EntityProperty.BMC_ADDRESS.toString()))
		{
			this.address = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
		}

		if (nodeProperties.containsKey(EntityProperty.BMC_USER.toString()))
		{
			this.user = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
		}

		if (nodeProperties.containsKey(EntityProperty.BMC_PASSWORD.toString()))
		{
			this.password = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
		}

		if (nodeProperties.containsKey(EntityProperty.MGMT_CONSOLE_URL.toString()))
		{
			String[] content = nodeProperties.getProperty(EntityProperty.MGMT_CONSOLE_URL.toString()).split(":");
			this.port = (content.length == 3) ? content[2].split("/")[0] : "443";
		}

		if (nodeProperties.containsKey(EntityProperty.ENTITY_TYPE.toString()))
		{
			this.entityType = nodeProperties.getProperty(EntityProperty.ENTITY_TYPE.toString());
		}
		return true;
	}

	@Override
	public void connect(final NodeCommEventHandler nceh, int retryCount)
	{
		// Timeouts and retryCount apply only when the client is created here.
		if (client == null)
		{
			client = new AsyncHttpClientStub(address, Integer.parseInt(port), true);
			client.setCredential(user, password);
			client.setVerifyCert(enableAuth);
			client.setSoTimeout(defaultTimeout);
			client.setConnTimeout(defaultTimeout);
			client.setRetryCnt(retryCount);
		}
		// Cleared before the probe, so queries made in the meantime report not connected.
		isConnected.set(false);

		// The anonymous handler both sends the probe and receives its answer.
		new NodeCommEventHandler()
		{
			public void start()
			{
				try
				{
					// just use ping http request
					AsyncRedfishCommands.EnumerateRoot(client, this);
				}
				catch (PluginIllegalArgumentException e)
				{
					PluginLogger.warn("check Redfish exising failed with error:" + e);
					// An argument error while building the probe is reported as a failed connect.
					nceh.handleEvent(false, null);
				}
			}

			@Override
			public int handleEvent(Object result, Throwable exc)
			{
				// Only a HashMap result counts as a live service; an error, a null or any other
				// type reports false.
				if ((exc != null) || (result == null) || (!(result instanceof HashMap)))
				{
					nceh.handleEvent(false, null);
				}
				else
				{
					isConnected.set(true);
					nceh.handleEvent(true, null);
				}
				return 0;
					
			}
		}.start();
		
		//init sequential http request
		if(redfishRequest == null)
			redfishRequest = new SequentialHttpRequest(client, address);
	}

	@Override
	public void disconnect()
	{
		if (client != null){
			// The next connect then builds a new client from the current properties.
			client = null;
		}
		redfishRequest = null; // connect makes it anew for the new client
		isConnected.set(false);
	}
	
	@Override
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		// Blocks are counted first so the merge handler knows how many answers to wait for.
		int count = 0;
		for(int i = 0; i < currentConfig.size(); i++)
		{
			// The category test is a case-insensitive substring check, so "Health,Inventory"
			// counts here and for inventory; a null category throws.
			if(currentConfig.get(i) != null && currentConfig.get(i).getCategory().toUpperCase().contains(RedfishSpiderConfig.ConfigCategory.HEALTH.name()))
			{
				count++;
			}
		}
		
		if(count == 0)
		{
			// With no health blocks the caller gets an empty array at once, and the loop below
			// starts nothing.
			nceh.handleEvent(new EntityHealthData[]{}, null);
		}
		ParaMergeHealthDataHandler merge = new ParaMergeHealthDataHandler(nceh, count);
				
		for(int i = 0; i < currentConfig.size(); i++)
		{
			RedfishConfigBlock block = currentConfig.get(i);

			if (block != null && block.getCategory().toUpperCase().contains(RedfishSpiderConfig.ConfigCategory.HEALTH.name()))
			{
				// Every matching block reports once into the same merge handler.
				getComponentHealth(merge, block);
			}
		}
	}	

	@SuppressWarnings("unchecked")
	private void getComponentHealth(NodeCommEventHandler nceh, RedfishConfigBlock block) throws PluginIllegalArgumentException{
		// When not connected, each block reports a PluginCommunicationException instead of sending
		// requests.
		if (this.isConnected.get() == true)
		{
			if (block != null)
				{					
					// get() starts the crawl for this block over the shared sequential request;
					// the handler below folds its list of JSON items into one health entry.
					new RedfishSpiderEngine(block , new NodeCommEventHandler()
					{
						@Override
						public int handleEvent(Object result, Throwable exc)
						{
							// parsing the result
							List<EntityHealthData> ret = new ArrayList<EntityHealthData>();
							// DISK is reported under the name STORAGE; the status starts as NORMAL
							// and only a non-OK value changes it.
							EntityHealthData healthItem = new EntityHealthData(block.getTypeName().equals("DISK")? "STORAGE" : block.getTypeName(),ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(), "");
							if(healthItem.getComponentname().equals("SYSTEM")){
								healthItem.setDesc("DESC: OK, SOURCE: DEVICE");
							}
							
							if ((exc == null) && (result != null))
							{								
								List<JsonNode> items = (List<JsonNode>) result;
								int nullCount = 0;
								
								for (JsonNode item : items)
								{
									// Each item's Health can be missing or null, an array of
									// values, or a single value.
									JsonNode jsonHealth = item.get("Health");
									if(jsonHealth == null || jsonHealth.isNull()){
										nullCount++;		
									}									
									else if(jsonHealth.isArray()){
										int healthNullCount = 0;
										
										// In an array, null entries are counted and skipped, and
										// the first non-OK entry marks ERROR.
										for(int i = 0; i < jsonHealth.size(); i++){
											JsonNode healthStatus = jsonHealth.get(i);
											if(healthStatus == null || healthStatus.isNull()){
												healthNullCount++;
												continue;
											}
											if(!healthStatus.asText().equals("OK")){
												healthItem.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
												if(healthItem.getComponentname().equals("SYSTEM")){
													healthItem.setDesc("DESC: Not OK, SOURCE: DEVICE");
												}
												break;
											}	
										}
										
										// Once ERROR is set, later items are not read.
										if(healthItem.getStatus() == ComponentFaultHelper.HEALTHSTATUS.ERROR.name()){
											break;
										}	
										else if(healthNullCount == jsonHealth.size()){
											nullCount++;
										}
									}	
									else if(!jsonHealth.asText().equals("OK")){
											healthItem.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
											if(healthItem.getComponentname().equals("SYSTEM")){
												healthItem.setDesc("DESC: Not OK, SOURCE: DEVICE");
											}
											break;
									} 
								}

								// report only when at least one item carried a health value
								if(items.size() != nullCount){
									// With three items all lacking Health, nullCount reaches 3 and
									// an empty array is sent; if one of them says OK, the count is
									// 2 and NORMAL is reported.
									ret.add(healthItem);
								}
								
								nceh.handleEvent(ret.toArray(new EntityHealthData[0]), null);
							}
							else
							{								
								// return null result
								if (exc != null)
								{
									PluginLogger.warn("Get Health Error: " + exc.getMessage());
								}								
								// A failure or missing result reaches the merge handler as null,
								// and the exception is only logged.
								nceh.handleEvent(null, null);
							}
							return 0;
						}
					}, redfishRequest).get();
				}
				else {
					PluginLogger.warn("There is no configuration");
					nceh.handleEvent(null, new RedfishUsageException("there is no configuration"));
				}
		
			}
			else
			{
				nceh.handleEvent(null, new PluginCommunicationException("device is not connected"));
			}
	}

	@Override
	public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		// Uses the same counting and dispatch as getHealthData, but selects INVENTORY blocks.
		int count = 0;
		for(int i = 0; i < currentConfig.size(); i++)
		{
			if(currentConfig.get(i) != null && currentConfig.get(i).getCategory().toUpperCase().contains(RedfishSpiderConfig.ConfigCategory.INVENTORY.name()))
			{
				count++;
			}
		}
		
		if(count == 0)
		{
			nceh.handleEvent(new Inventory[]{}, null);
		}
		ParaMergeInventoryDataHandler merge = new ParaMergeInventoryDataHandler(nceh, count);
				
		for(int i = 0; i < currentConfig.size(); i++)
		{
			RedfishConfigBlock block = currentConfig.get(i);

			if (block != null && block.getCategory().toUpperCase().contains(RedfishSpiderConfig.ConfigCategory.INVENTORY.name()))
			{
				getComponentInventory(merge, block);
			}
		}
	}

	private void getComponentInventory(NodeCommEventHandler nceh, RedfishConfigBlock block){
		if (this.isConnected.get() == true)
		{
			if (block != null)
			{					
				// The converter, given the merge handler and the block, is the engine's callback,
				// so inventory results reach the merge handler the same way health results do.
				new RedfishSpiderEngine(block , new RedfishRawInventoryDataConverter(nceh, block), redfishRequest).get();
			}
		else {
				PluginLogger.warn("There is no configuration");
				nceh.handleEvent(null, new RedfishUsageException("there is no configuration"));
			}
		}
		else
		{
			nceh.handleEvent(null, new PluginCommunicationException("device is not connected"));
		}

	}
	
	/**
	 * Empty body: the handler is never called, so a caller waiting on it gets no answer; the same
	 * holds for every method below.
	 */
	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
			throws PluginIllegalArgumentException
	{

	}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{

	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException
	{

	}
	
	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		
	}

}
