package ni.ssh2lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.common.NamedResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ssh_config is read once, when SSH2Instance loads: this class writes it first (a JVM of its own). */
class SSH2AlgorithmsTest {
    @TempDir
    static Path root;

    @BeforeAll
    static void writeSshConfig() throws Exception {
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/ssh_config"), "Ciphers aes128-ctr,no-such-cipher\nMACs hmac-sha2-256\n"
                + "HostKeyAlgorithms ssh-rsa\nKexAlgorithms ecdh-sha2-nistp256,diffie-hellman-group14-sha1\n");
        System.setProperty("com.intel.dcm.configfile", root + "/conf/user.config.xml");
    }

    static String names(List<? extends NamedResource> factories) {
        return factories.stream().map(NamedResource::getName).collect(Collectors.joining(","));
    }

    @Test
    void clientsGetExactlyTheConfiguredAlgorithms() throws Exception {
        Path key = root.resolve("id_rsa");
        SSH2InstanceTest.writeEncryptedPem(key, (RSAPrivateCrtKey) SSH2InstanceTest.rsa().getPrivate(), "pass");
        // with no key, and with a private key
        for (SSH2Instance ssh : List.of(new SSH2Instance(), new SSH2Instance(key.toString(), "pass"))) {
            SSH2Impl impl = ssh.createImplement();
            ssh.setInstance(impl, false);
            SshClient client = impl.instance;
            assertEquals("aes128-ctr", names(client.getCipherFactories()));
            assertEquals("hmac-sha2-256", names(client.getMacFactories()));
            assertEquals("ssh-rsa", names(client.getSignatureFactories()));
            // in SSHD's order of preference
            assertEquals("ecdh-sha2-nistp256,diffie-hellman-group14-sha1", names(client.getKeyExchangeFactories()));
        }
    }
}
