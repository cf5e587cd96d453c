package ni.redfishlib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bmc.BmcStandIn;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's jobs as the host runs them, against the BMC stand-in on loopback. */
class RedfishContextTest {
    static HttpsServer bmc;

    @BeforeAll
    static void startBmc() throws Exception {
        bmc = BmcStandIn.start(0, "admin", "secret", new File(BmcStandIn.TREE));
    }

    @AfterAll
    static void stopBmc() {
        bmc.stop(0);
    }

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
        CompletableFuture<Object> answer = new CompletableFuture<>();
        rf.connect((result, exc) -> answer.complete(result) ? 0 : 0, 1);
        return answer.get(30, TimeUnit.SECONDS);
    }

    @Test
    void connectAnswersTrueOnlyWhenTheServiceRootAnswers() throws Exception {
        int port = bmc.getAddress().getPort();
        assertEquals(true, connect(context(port, "secret")));
        assertEquals(false, connect(context(port, "wrong")));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(false, connect(context(closed, "secret")));
    }
}
