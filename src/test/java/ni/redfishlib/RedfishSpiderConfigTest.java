/*
 * Writes minimal HEALTH blocks as JSON under a temporary root laid out as
 * <root>/bin/plugins/redfishConfig and reads them once, with two suffixes, before any test runs.
 * The tests then ask getConfigBlocks for a management processor type, model and firmware version
 * and compare the chosen blocks by their printed form, sorted.
 */
package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choosing config blocks from the files of one folder (configMap is static: a JVM per folder). */
class RedfishSpiderConfigTest {
    @TempDir
    static Path root;

    /**
     * Every field readConfig checks holds a passing value, so a caller changes only the one under
     * test.
     */
    static ObjectNode block(String type, String model, double fw) {
        ObjectNode block = RedfishSpiderConfig.mapper.createObjectNode();
        block.put("mgmtProcessorType", type).put("modelNamePattern", model).put("minFwVersion", fw)
                .put("category", "HEALTH").put("nodeURI", "/redfish/v1/Systems").put("action", "GET")
                .put("childList", "Members").put("childFilterList", "").put("valuesFilter", "")
                .putObject("values").put("Name", "Name");
        return block;
    }

    /** Writes {"config": [blocks]} to <root>/bin/plugins/redfishConfig/<file> and points the plug-in at root. */
    static File write(Path root, String file, JsonNode config) throws Exception {
        File dir = root.resolve("bin/plugins/redfishConfig").toFile();
        dir.mkdirs();
        File path = new File(dir, file);
        Files.writeString(path.toPath(), RedfishSpiderConfig.mapper.createObjectNode().set("config", config).toString());
        System.setProperty(RedfishSpiderConfig.DcmConfigFile, root + "/conf/user.config.xml");
        return path;
    }

    @BeforeAll
    static void readFolder() throws Exception {
        // the documented suffixes: the type is the name before the suffix
        write(root, "SYSTEM.health.json", RedfishSpiderConfig.mapper.createArrayNode()
                .add(block("default", "", 1.0).put("childList", "Members%Memory%Members"))
                .add(block("iLO 5", ".*ProLiant.*", 1.4)));
        write(root, "MEMORY.inventory.json", RedfishSpiderConfig.mapper.createArrayNode().add(block("iLO 5", ".*", 2.0)));
        write(root, "notes.txt", block("default", "", 1.0)); // not an array: fails if read
        // Reading a second suffix adds its blocks to those already read, since MEMORY and SYSTEM
        // blocks are both chosen below.
        RedfishSpiderConfig.readConfig(".health.json");
        RedfishSpiderConfig.readConfig(".inventory.json");
    }

    static List<String> chosen(String type, String model, double fw) {
        // getConfigBlocks answers one entry per type, null where no block of that type fits, and
        // String.valueOf prints such an entry as null.
        return RedfishSpiderConfig.getConfigBlocks(type, model, fw).stream().map(String::valueOf).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void aBlockMatchesOnTypeModelPatternAndMinimumFirmwareElseDefault() {
        // Firmware 2.0 meets both minimums and the model fits both patterns, so both specific
        // blocks win over the SYSTEM default.
        assertEquals(List.of("MEMORY:iLO 5:.*:2.0", "SYSTEM:iLO 5:.*ProLiant.*:1.4"),
                chosen("iLO 5", "DCMI HPE - ProLiant1203", 2.0));
        // At 1.5 the MEMORY block's minimum of 2.0 is not met and MEMORY has no default block, so
        // that entry is null.
        assertEquals(List.of("SYSTEM:iLO 5:.*ProLiant.*:1.4", "null"), chosen("iLO 5", "DCMI HPE - ProLiant1203", 1.5));
        // 1.3 is below the specific SYSTEM block's minimum of 1.4, so SYSTEM falls back to its
        // default.
        assertEquals(List.of("SYSTEM:default::1.0", "null"), chosen("iLO 5", "DCMI HPE - ProLiant1203", 1.3));
        assertEquals(List.of("MEMORY:iLO 5:.*:2.0", "SYSTEM:default::1.0"), chosen("iLO 5", "S2600WF", 2.0));
        assertEquals(List.of("SYSTEM:default::1.0", "null"), chosen("iLO 4", "DCMI HPE - ProLiant1203", 2.0));
    }

    @Test
    void anEmptyChildFilterListIsPaddedToTheChildListsSections() {
        RedfishConfigBlock block = RedfishSpiderConfig.getConfigBlocks("other", "", 1.0).stream()
                .filter(b -> b != null).findFirst().get();
        // The default SYSTEM childList has three sections, so its empty childFilterList is padded
        // with two separators.
        assertEquals("%%", block.getChildFilterList());
    }
}
