/*
 * Runs one Redfish session from the command line the way the host program would, blocking on each
 * asynchronous step before starting the next. The four arguments fill the node Properties that
 * RedfishContext reads, and nothing else runs unless connect answers Boolean.TRUE. The system-info
 * step must come before the health and inventory requests, because
 * GetNodeSysInfoRedfishCallbackHandler is what chooses the context's config blocks. Each merge
 * handler is then fed one locally built answer and completes an Answer with the combined result.
 */
package ni.example;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ni.redfishlib.GetNodeSysInfoRedfishCallbackHandler;
import ni.redfishlib.RedfishContext;
import ni.redfishlib.RedfishSpiderConfig;
import ni.util.SeqMergeHealthDataHandler;
import ni.util.SeqMergeInventoryDataHandler;

/**
 * Plays the host program's part, and no more: loads the query configs, connects a RedfishContext
 * to a BMC, hands it the node's system info, asks for health and inventory merged with what the
 * host's other source holds, prints them and disconnects.
 *
 * Usage: RedfishHostExample <bmc address> <port> <user> <password>
 */
public class RedfishHostExample {

	// waits for the one answer a request gives
	static class Answer extends CompletableFuture<Object> implements NodeCommEventHandler {
		@Override
		public int handleEvent(Object result, Throwable exc) {
			// An exception is stored as the ordinary value instead of completing exceptionally, so
			// await returns it rather than throwing, and the caller has to check the type of what
			// comes back.
			complete(exc == null ? result : exc);
			return 0;
		}

		Object await() throws Exception {
			return get(60, TimeUnit.SECONDS);
		}
	}

	public static void main(String[] args) throws Exception {
		// With fewer than four arguments the program exits with status 2 before any config is
		// read; extra arguments are ignored.
		if (args.length < 4) {
			System.err.println("usage: RedfishHostExample <bmc address> <port> <user> <password>");
			System.exit(2);
		}
		RedfishSpiderConfig.readConfig(RedfishSpiderConfig.CONFIG_FILE_SURFIX);

		RedfishContext redfish = new RedfishContext();
		Properties node = new Properties();
		node.setProperty(EntityProperty.BMC_ADDRESS.toString(), args[0]);
		node.setProperty(EntityProperty.MGMT_CONSOLE_URL.toString(), "https://" + args[0] + ":" + args[1]);
		node.setProperty(EntityProperty.BMC_USER.toString(), args[2]);
		node.setProperty(EntityProperty.BMC_PASSWORD.toString(), args[3]);
		redfish.setNodeProperties(node);

		Answer connected = new Answer();
		redfish.connect(connected, 2);
		Object isConnected = connected.await();
		System.out.println("connected: " + isConnected);
		// Any other answer, including an exception delivered through Answer, ends main here
		// without disconnecting.
		if (!Boolean.TRUE.equals(isConnected)) {
			return;
		}

		// the host's own system-info answer
		NodeSysInfo sysInfo = new NodeSysInfo();
		sysInfo.mngFirmwareType = "BMC";
		sysInfo.deviceModel = "S2600WF";
		sysInfo.nodeFirmwareVer = "2.48";
		Answer blocks = new Answer();
		// The handler is fed the host's answer directly, as if the host's own request had
		// returned; awaiting it lets the block choice finish before health is requested.
		new GetNodeSysInfoRedfishCallbackHandler(redfish, blocks).handleEvent(sysInfo, null);
		blocks.await();

		// the first event stands for the host's other source
		Answer health = new Answer();
		// The array is taken as the other source's health answer; the handler adds the context's
		// own health and completes health with the merged EntityHealthData array.
		new SeqMergeHealthDataHandler(health, redfish).handleEvent(new EntityHealthData[] {
				new EntityHealthData("MEMORY", "ERROR", "DESC: DIMM 2 uncorrectable ECC, SOURCE: IPMI") }, null);
		// The cast assumes the merge succeeded; an exception answer would make it throw
		// ClassCastException.
		for (EntityHealthData item : (EntityHealthData[]) health.await()) {
			System.out.println("health " + item.getComponentname() + ": " + item.getStatus() + " " + item.getDesc());
		}

		InventoryResourceCategory processors = new InventoryResourceCategory();
		processors.setType("PROCESSOR");
		processors.setName("Processor");
		processors.setProperties(new InventoryProperty[] { new InventoryProperty("ProcessorCount", "2") });
		// Resources are an empty array rather than null because the printing loop below iterates
		// getResources() of every category without a null check.
		processors.setResources(new InventoryResource[0]);
		Inventory other = new Inventory();
		other.setResourceCategories(new InventoryResourceCategory[] { processors });
		Answer inventory = new Answer();
		new SeqMergeInventoryDataHandler(inventory, redfish).handleEvent(other, null);
		for (InventoryResourceCategory category : ((Inventory) inventory.await()).getResourceCategories()) {
			System.out.println("inventory " + category.getType() + " (" + category.getName() + ")");
			for (InventoryProperty property : category.getProperties()) {
				System.out.println("  " + property.getName() + " = " + property.getValue());
			}
			for (InventoryResource resource : category.getResources()) {
				System.out.println("  resource " + resource.getId() + " " + resource.getName());
				for (InventoryProperty property : resource.getProperties()) {
					System.out.println("    " + property.getName() + " = " + property.getValue());
				}
			}
		}
		redfish.disconnect();
	}
}
