/*
 * Builds a RedfishConfigBlock from JSON fields, points a RedfishSpiderEngine at the BMC through a
 * SequentialHttpRequest over an AsyncHttpClientStub with certificate checks off, and starts it
 * with get() or post(). The crawl follows the childList sections split by %, each narrowed by the
 * matching childFilterList section, reads values from every entity it reaches and keeps those
 * passing valuesFilter. Answers arrive through Answer as a list of JsonNode entities, as null when
 * nothing is left, or as the exception.
 */
package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmc.BmcStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.redfishlib.RedfishContextTest.Answer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The crawl rules the health and inventory jobs rest on, and POST, against the BMC stand-in. */
class RedfishSpiderEngineTest {
    static HttpsServer bmc;

    @BeforeAll
    static void startBmc() throws Exception {
        bmc = BmcStandIn.start(0, "admin", "secret", new File(BmcStandIn.TREE));
    }

    @AfterAll
    static void stopBmc() {
        bmc.stop(0);
    }

    static RedfishSpiderEngine engine(String action, String nodeURI, String childList, String childFilterList,
            String values, String valuesFilter, Answer answer) throws Exception {
        ObjectNode json = RedfishSpiderConfig.mapper.createObjectNode();
        json.put("action", action).put("nodeURI", nodeURI).put("childList", childList)
                .put("childFilterList", childFilterList).put("valuesFilter", valuesFilter)
                .set("values", RedfishSpiderConfig.mapper.readTree(values));
        RedfishConfigBlock block = RedfishSpiderConfig.mapper.treeToValue(json, RedfishConfigBlock.class);
        block.setTypeName("TEST");
        AsyncHttpClientStub client = new AsyncHttpClientStub("127.0.0.1", bmc.getAddress().getPort(), true);
        client.setCredential("admin", "secret");
        client.setVerifyCert(false);
        return new RedfishSpiderEngine(block, answer, new SequentialHttpRequest(client, "127.0.0.1"));
    }

    /**
     * Crawls the memory modules and answers the names of those kept, or the crawl's answer. The
     * childFilterList has a section per childList section, as readConfig pads it.
     */
    static Object modules(String childFilterList, String valuesFilter) throws Exception {
        Answer answer = new Answer();
        // Members%Memory%Members follows every system, then each one's Memory link, then its
        // members, so the entities are the memory modules.
        engine("GET", "/redfish/v1/Systems", "Members%Memory%Members", childFilterList, "{\"Name\":\"Name\"}",
                valuesFilter, answer).get();
        Object result = answer.await();
        // A non-list answer is null or an exception and is returned as it is for the test to
        // check.
        if (!(result instanceof List)) {
            return result;
        }
        return ((List<?>) result).stream().map(n -> ((JsonNode) n).get("Name").asText()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void valuesFilterKeepsEntitiesEvaluatingLeftToRight() throws Exception {
        // % also separates path steps inside a filter, so Status%Health reads the nested Health
        // key.
        assertEquals(List.of("DIMM 1"), modules("%%", "Status%Health==OK"));
        assertEquals(List.of("DIMM 2"), modules("%%", "Status%Health!=OK"));
        // ((Hynix || Samsung) && 2933): without left to right, DIMM 1 would pass too
        assertEquals(List.of("DIMM 2"),
                modules("%%", "Manufacturer==Hynix||Manufacturer==Samsung&&OperatingSpeedMhz==2933"));
        // No module passes both tests, and the crawl then answers null rather than an empty list.
        assertNull(modules("%%", "Manufacturer==Hynix&&OperatingSpeedMhz==2933"));
        // a patch after the path converts the value compared: 16384 MiB is 16 GiB
        assertEquals(List.of("DIMM 1"), modules("%%", "CapacityMiB/DIVKI==16"));
    }

    @Test
    void childFilterListLimitsTheLinksFollowed() throws Exception {
        assertEquals(List.of("DIMM 2"), modules("%%.*/DIMM2", ""));
    }

    @Test
    void missingValueKeyFollowsTheEntitysLinksAndThePatchConverts() throws Exception {
        Answer answer = new Answer();
        // Capacity follows each storage's Drives links and converts CapacityBytes with DIVG, one
        // value per drive.
        engine("GET", "/redfish/v1/Systems", "Members%Storage%Members", "%%",
                "{\"Capacity\":\"Drives%CapacityBytes/DIVG\",\"Missing\":\"Drives%NoSuchKey\"}", "", answer).get();
        List<?> storages = (List<?>) answer.await();
        assertEquals(1, storages.size());
        assertEquals("[480,960]", ((JsonNode) storages.get(0)).get("Capacity").toString());
        // a fetched resource without the key is not fetched again: the property reports null
        assertTrue(((JsonNode) storages.get(0)).get("Missing").isNull());
    }

    @Test
    void withoutChildListTheNodeItselfIsTheEntity() throws Exception {
        Answer answer = new Answer();
        // Without childList and childFilterList, nodeURI itself is the only entity, answered as a
        // one-element list.
        engine("GET", "/redfish/v1/Systems/1", null, null, "{\"Model\":\"Model\"}", "", answer).get();
        assertEquals("[{\"Model\":\"S2600WF\"}]", answer.await().toString());
    }

    @Test
    void notFoundEndsTheCrawlOnceWithTheError() throws Exception {
        Answer answer = new Answer();
        engine("GET", "/redfish/v1/Missing", "Members", "", "{\"Name\":\"Name\"}", "", answer).get();
        Object result = answer.await();
        // The 404 reaches the answer as StubResponseHandler's exception, whose text names the HTTP
        // status.
        assertTrue(result.toString().contains("404"), result.toString());
        // The pause gives a second callback time to arrive before calls is checked.
        Thread.sleep(500);
        assertEquals(1, answer.calls);
    }

    @Test
    void levelWithNoLinkAnswersNull() throws Exception {
        Answer answer = new Answer();
        // The second level names a link the systems lack, so nothing is reached and the answer is
        // null, delivered once.
        engine("GET", "/redfish/v1/Systems", "Members%NoSuchLink", "%", "{\"Name\":\"Name\"}", "", answer).get();
        assertNull(answer.await());
        assertEquals(1, answer.calls);
    }

    @Test
    void postSendsThePayloadInValueOrderAndOnlyForPostBlocks() throws Exception {
        String reset = "/redfish/v1/Systems/1/Actions/ComputerSystem.Reset";
        // The keys of values name the payload fields, and their order decides which argument fills
        // each one.
        String values = "{\"ResetType\":\"\",\"Delay\":\"\"}";
        Answer answer = new Answer();
        engine("POST", reset, "", "", values, "", answer).post(List.of("ForceRestart", 5));
        // ForceRestart fills ResetType and 5 fills Delay, and 5 stays a JSON number.
        assertEquals("{\"ResetType\":\"ForceRestart\",\"Delay\":5}", answer.await());

        Answer notPost = new Answer();
        engine("GET", reset, "", "", values, "", notPost).post(List.of("ForceRestart", 5));
        // post on a block whose action is GET answers RedfishUsageException.
        assertInstanceOf(RedfishUsageException.class, notPost.await());

        Answer badType = new Answer();
        // 1.5 is refused where 5 was accepted, so only some argument types may go into the
        // payload.
        engine("POST", reset, "", "", values, "", badType).post(List.of("ForceRestart", 1.5));
        assertInstanceOf(RedfishUsageException.class, badType.await());

        Answer getOnPost = new Answer();
        engine("POST", reset, "", "", values, "", getOnPost).get();
        // get on a POST block is refused the same way.
        assertInstanceOf(RedfishUsageException.class, getOnPost.await());
    }
}
