/*
 * Stand-in for a server's management controller (BMC), a device this project talks to; not the
 * project's code. It serves a fixed Redfish tree over HTTPS on 127.0.0.1 with HTTP Basic auth:
 * GET answers a path's document (404 when the tree lacks it), POST to a path in the tree echoes
 * the JSON it received. The certificate is self-signed, made at start by the JDK's keytool.
 *
 * Usage: BmcStandIn <port> <user> <password> [tree.json]
 */
package bmc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BmcStandIn {
    public static final String TREE = "stubs/bmc/redfish-tree.json";

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: BmcStandIn <port> <user> <password> [tree.json]");
            System.exit(2);
        }
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2],
                new File(args.length > 3 ? args[3] : TREE));
        System.out.println("BMC stand-in on https://127.0.0.1:" + server.getAddress().getPort() + "/redfish/v1/");
    }

    /** Starts the server; port 0 takes a free one (see getAddress()). */
    public static HttpsServer start(int port, String user, String password, File tree)
            throws IOException, GeneralSecurityException, InterruptedException {
        JsonNode documents = new ObjectMapper().readTree(tree);
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/", exchange -> {
            try {
                JsonNode doc = documents.get(exchange.getRequestURI().getPath());
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"BMC\"");
                    answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else if (doc == null) {
                    answer(exchange, 404, "{\"error\":\"not found\"}");
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    answer(exchange, 200, doc.toString());
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    try (InputStream in = exchange.getRequestBody()) {
                        answer(exchange, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } else {
                    answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext selfSigned() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("bmc").toFile();
        File store = new File(dir, "bmc.p12");
        char[] pass = "bmc-stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "bmc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed, see " + dir + "/keytool.log");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
