/*
 * Runs RedfishContext's connect, system-info, health and inventory jobs against a BMC served by
 * BmcStandIn over HTTPS on a loopback port, started once for the class and stopped after it. The
 * configs are read once from the shipped dist folder, so the expected blocks, components and
 * values follow those files and the served tree. Helpers build contexts from node Properties and
 * re-key array answers into sorted maps, so assertions do not depend on answer order. The last
 * test drives ParaMergeInventoryDataHandler directly from many threads to check that concurrent
 * answers are all merged.
 */
package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import bmc.BmcStandIn;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ni.util.ParaMergeInventoryDataHandler;
import ni.util.SeqMergeHealthDataHandler;
import ni.util.SeqMergeInventoryDataHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's jobs as the host runs them, against the BMC stand-in on loopback. */
class RedfishContextTest {
    /**
     * Shared by every test; it is started on port 0, so the port the system chose is read back
     * from getAddress().
     */
    static HttpsServer bmc;

    /** One asynchronous answer: the result, or the exception when there is one. */
    static class Answer extends CompletableFuture<Object> implements NodeCommEventHandler {
        /**
         * Counts every delivery even after the future is complete, so a test can prove a callback
         * fired exactly once.
         */
        int calls = 0;

        @Override
        public synchronized int handleEvent(Object result, Throwable exc) {
            calls++;
            complete(exc != null ? exc : result);
            return 0;
        }

        Object await() throws Exception {
            return get(30, TimeUnit.SECONDS);
        }
    }

    @BeforeAll
    static void startBmc() throws Exception {
        System.setProperty("com.intel.dcm.configfile", "dist/conf/user.config.xml");
        RedfishSpiderConfig.readConfig(".json");
        // Port 0 asks the system for a free port; the user and password given here are the ones
        // context uses for a good login.
        bmc = BmcStandIn.start(0, "admin", "secret", new File(BmcStandIn.TREE));
    }

    @AfterAll
    static void stopBmc() {
        bmc.stop(0);
    }

    /**
     * Fills the four node properties RedfishContext reads; the password is a parameter so connect
     * can be tried with a wrong one.
     */
    static RedfishContext context(int port, String password) {
        RedfishContext rf = new RedfishContext();
        Properties props = new Properties();
        props.setProperty(EntityProperty.BMC_ADDRESS.toString(), "127.0.0.1");
        props.setProperty(EntityProperty.MGMT_CONSOLE_URL.toString(), "https://127.0.0.1:" + port);
        props.setProperty(EntityProperty.BMC_USER.toString(), "admin");
        props.setProperty(EntityProperty.BMC_PASSWORD.toString(), password);
        rf.setNodeProperties(props);
        return rf;
    }

    static Object connect(RedfishContext rf) throws Exception {
        Answer answer = new Answer();
        rf.connect(answer, 1);
        return answer.await();
    }

    /** A context connected to the stand-in, its blocks chosen from the shipped configs. */
    static RedfishContext connected() throws Exception {
        RedfishContext rf = context(bmc.getAddress().getPort(), "secret");
        assertEquals(true, connect(rf));
        new GetNodeSysInfoRedfishCallbackHandler(rf, new Answer()).handleEvent(new NodeSysInfo(), null);
        return rf;
    }

    static Map<String, EntityHealthData> byName(Object health) {
        // The merge function keeps the first entry for a repeated name and TreeMap sorts the keys,
        // so keySet().toString() is a stable list such as [MEMORY, STORAGE, SYSTEM].
        return Arrays.stream((EntityHealthData[]) health)
                .collect(Collectors.toMap(EntityHealthData::getComponentname, h -> h, (a, b) -> a, TreeMap::new));
    }

    static Map<String, InventoryResourceCategory> byType(Object inventory) {
        return Arrays.stream(((Inventory) inventory).getResourceCategories())
                .collect(Collectors.toMap(InventoryResourceCategory::getType, c -> c, (a, b) -> a, TreeMap::new));
    }

    static String properties(InventoryProperty[] properties) {
        // Joins name=value pairs in array order, so assertions check the order as well, e.g.
        // TotalCapacityGiB=48,MemoryCount=2.
        return Arrays.stream(properties).map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(","));
    }

    @Test
    void connectAnswersTrueOnlyWhenTheServiceRootAnswers() throws Exception {
        int port = bmc.getAddress().getPort();
        assertEquals(true, connect(context(port, "secret")));
        // A refused login answers false rather than an exception, so connect reports every failure
        // as the Boolean.
        assertEquals(false, connect(context(port, "wrong")));
        int closed;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago
        // and has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(false, connect(context(closed, "secret")));
        // a console URL with a path after the port
        RedfishContext withPath = context(port, "secret");
        // The second call gives only the URL, yet connect still succeeds with the right password,
        // so properties set earlier survive a later setNodeProperties.
        Properties props = new Properties();
        props.setProperty(EntityProperty.MGMT_CONSOLE_URL.toString(), "https://127.0.0.1:" + port + "/console/");
        withPath.setNodeProperties(props);
        assertEquals(true, connect(withPath));
    }

    @Test
    void sysInfoChoosesTheBlocksAndHandsTheEventOn() throws Exception {
        RedfishContext rf = context(bmc.getAddress().getPort(), "secret");
        NodeSysInfo info = new NodeSysInfo();
        info.mngFirmwareType = "BMC";
        info.deviceModel = "S2600WF";
        info.nodeFirmwareVer = "2.48";
        Answer next = new Answer();
        new GetNodeSysInfoRedfishCallbackHandler(rf, next).handleEvent(info, null);
        assertSame(info, next.await());
        // Blocks print as type:management processor type:model pattern:minimum firmware, so
        // DISK:default::1.0 is a default block with an empty pattern and minimum 1.0; sorting
        // removes any dependence on currentConfig's order.
        assertEquals(List.of("DISK:default::1.0", "MEMORY:default::1.0", "SYSTEM:default::1.0"),
                rf.currentConfig.stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }

    @Test
    void healthAnswersOneEntryPerComponent() throws Exception {
        Answer answer = new Answer();
        connected().getHealthData(answer);
        Map<String, EntityHealthData> health = byName(answer.await());
        // MEMORY is ERROR because one module's health is not OK, the DIMM 2 that Status%Health!=OK
        // keeps in the engine test.
        assertEquals("[MEMORY, STORAGE, SYSTEM]", health.keySet().toString());
        assertEquals("ERROR", health.get("MEMORY").getStatus());
        assertEquals("NORMAL", health.get("STORAGE").getStatus());
        assertEquals("NORMAL", health.get("SYSTEM").getStatus());
        assertEquals("DESC: OK, SOURCE: DEVICE", health.get("SYSTEM").getDesc());
    }

    @Test
    void inventorySumsCapacitiesAndListsEveryModuleAndDrive() throws Exception {
        Answer answer = new Answer();
        connected().getInventoryInformationMeasurement(answer);
        Map<String, InventoryResourceCategory> inventory = byType(answer.await());
        assertEquals("[DISK, MEMORY]", inventory.keySet().toString());

        InventoryResourceCategory memory = inventory.get("MEMORY");
        // 48 GiB is the sum over both modules: DIMM 2 holds 32768 MiB, which is 32 GiB, and DIMM 1
        // holds 16384 MiB, which is 16 GiB, as CapacityMiB/DIVKI==16 shows in the engine test.
        assertEquals("TotalCapacityGiB=48,MemoryCount=2", properties(memory.getProperties()));
        InventoryResource dimm = Arrays.stream(memory.getResources())
                .filter(r -> r.getId().equals("/redfish/v1/Systems/1/Memory/DIMM2")).findFirst().get();
        assertEquals("DIMM 2", dimm.getName());
        assertEquals("DimmSizeMiB=32768,MemoryDeviceType=DDR4,Manufacturer=Samsung", properties(dimm.getProperties()));

        InventoryResourceCategory disk = inventory.get("DISK");
        // 1440 GB is 480 plus 960, the two drive capacities the engine test reads through
        // CapacityBytes/DIVG.
        assertEquals("TotalCapacityGB=1440,DiskCount=2", properties(disk.getProperties()));
        assertArrayEquals(new String[] {"Drive 0", "Drive 1"},
                Arrays.stream(disk.getResources()).map(InventoryResource::getName).sorted().toArray());
    }

    @Test
    void mergedHealthKeepsTheOtherSourcesErrorDescription() throws Exception {
        Answer answer = new Answer();
        // The other source says MEMORY and STORAGE are in error and FAN is normal, while the
        // device reports MEMORY ERROR and STORAGE and SYSTEM NORMAL.
        new SeqMergeHealthDataHandler(answer, connected()).handleEvent(new EntityHealthData[] {
                new EntityHealthData("MEMORY", "ERROR", "DESC: ECC, SOURCE: IPMI"),
                new EntityHealthData("STORAGE", "ERROR", "DESC: drive, SOURCE: IPMI"),
                new EntityHealthData("FAN", "NORMAL", "")}, null);
        Map<String, EntityHealthData> health = byName(answer.await());
        assertEquals("[FAN, MEMORY, STORAGE, SYSTEM]", health.keySet().toString());
        // Both sources say ERROR for MEMORY, and the other source's description is the one kept.
        assertEquals("DESC: ECC, SOURCE: IPMI", health.get("MEMORY").getDesc());
        // For STORAGE the device's NORMAL wins over the other source's ERROR, and the description
        // is emptied with it.
        assertEquals("NORMAL", health.get("STORAGE").getStatus());
        assertEquals("", health.get("STORAGE").getDesc());
    }

    @Test
    void mergedHealthKeepsTheDevicesDescriptionForSystem() throws Exception {
        RedfishContext rf = connected();
        // a SYSTEM block whose "Health" reads the model, which is not "OK"
        RedfishConfigBlock system = rf.currentConfig.stream()
                .filter(b -> b.getTypeName().equals("SYSTEM")).findFirst().get();
        // Copies the SYSTEM block through a JSON tree, so replacing its values leaves the original
        // block untouched.
        RedfishConfigBlock failing = RedfishSpiderConfig.mapper.convertValue(
                RedfishSpiderConfig.mapper.valueToTree(system), RedfishConfigBlock.class);
        // Health now reads the model text, which is not OK, so the device reports SYSTEM as ERROR.
        failing.setValues(new LinkedHashMap<>(Map.of("Health", "Model")));
        rf.currentConfig = List.of(failing);
        Answer answer = new Answer();
        new SeqMergeHealthDataHandler(answer, rf).handleEvent(new EntityHealthData[] {
                new EntityHealthData("SYSTEM", "ERROR", "DESC: PSU, SOURCE: IPMI")}, null);
        EntityHealthData health = byName(answer.await()).get("SYSTEM");
        assertEquals("ERROR", health.getStatus());
        // Both sources say ERROR for SYSTEM, yet here the device's description wins, unlike MEMORY
        // in the test above.
        assertEquals("DESC: Not OK, SOURCE: DEVICE", health.getDesc());
    }

    @Test
    void mergedInventoryHoldsTheCategoriesOfBothSources() throws Exception {
        InventoryResourceCategory processors = new InventoryResourceCategory();
        processors.setType("PROCESSOR");
        processors.setName("Processor");
        Inventory other = new Inventory();
        other.setResourceCategories(new InventoryResourceCategory[] {processors});
        Answer answer = new Answer();
        new SeqMergeInventoryDataHandler(answer, connected()).handleEvent(other, null);
        assertEquals("[DISK, MEMORY, PROCESSOR]", byType(answer.await()).keySet().toString());
    }

    @Test
    void inventoryAnswersOfOneCategoryOnParallelThreadsAreAllMerged() throws Exception {
        int answers = 10000;
        Answer answer = new Answer();
        // The count is how many events the handler waits for before completing answer.
        ParaMergeInventoryDataHandler merge = new ParaMergeInventoryDataHandler(answer, answers);
        // A parallel stream delivers the events from several pool threads at once, so any update
        // lost in the merge shows up as fewer than 10000 properties or resources in the single
        // MEMORY category.
        IntStream.range(0, answers).parallel().forEach(i -> {
            InventoryResourceCategory memory = new InventoryResourceCategory();
            memory.setType("MEMORY");
            memory.setProperties(new InventoryProperty[] {new InventoryProperty("Size" + i, "1")});
            memory.setResources(new InventoryResource[] {new InventoryResource()});
            merge.handleEvent(memory, null);
        });
        InventoryResourceCategory[] merged = ((Inventory) answer.await()).getResourceCategories();
        assertEquals(1, merged.length);
        assertEquals(answers, merged[0].getProperties().length);
        assertEquals(answers, merged[0].getResources().length);
    }
}
