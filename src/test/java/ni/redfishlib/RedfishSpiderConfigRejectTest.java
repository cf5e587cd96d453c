/*
 * Writes one bad config file into a fresh temporary root and checks that readConfig fails with a
 * RedfishConfigException whose message holds the file path followed by the expected error text.
 * Every call overwrites the same BAD.json, so each check sees only the file it just wrote.
 */
package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A config file that breaks a rule fails readConfig with a RedfishConfigException naming it. */
class RedfishSpiderConfigRejectTest {
    @TempDir
    Path root;

    void rejected(JsonNode config, String error) throws Exception {
        File file = RedfishSpiderConfigTest.write(root, "BAD.json", config);
        RedfishConfigException e = assertThrows(RedfishConfigException.class,
                () -> RedfishSpiderConfig.readConfig(".json"));
        // The message is passed as the failure text so a mismatch shows what readConfig actually
        // said.
        assertTrue(e.getMessage().contains(file + " error: " + error), e.getMessage());
    }

    JsonNode one(JsonNode block) {
        return RedfishSpiderConfig.mapper.createArrayNode().add(block);
    }

    @Test
    void rejectsABlockBreakingARule() throws Exception {
        rejected(one(RedfishSpiderConfigTest.block("default", "", 1.0).put("action", "PUT")), "invalid action");
        // a%b has two sections and x%y%z has three, so the lengths differ.
        rejected(one(RedfishSpiderConfigTest.block("default", "", 1.0).put("childList", "a%b")
                .put("childFilterList", "x%y%z")), "childList & childFilterList must have same section length");
        rejected(one(RedfishSpiderConfigTest.block("default", "", 1.0).set("values",
                RedfishSpiderConfig.mapper.createObjectNode().put("Size", "CapacityBytes:DIVX"))), "invalid values");
    }

    @Test
    void rejectsAConfigThatIsNotAnArray() throws Exception {
        rejected(RedfishSpiderConfigTest.block("default", "", 1.0), "syntax error");
    }
}
