package ni.ssh2lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.io.der.DERWriter;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSH2Instance as a plug-in uses it, against an SSHD server on loopback. */
class SSH2InstanceTest {
    @TempDir
    static Path root;
    static Path knownHosts;
    static SshServer server;
    static KeyPair hostKey;
    static KeyPair userKey;

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("com.intel.dcm.configfile", root + "/conf/user.config.xml");
        knownHosts = root.resolve("known_hosts");
        hostKey = rsa();
        userKey = rsa();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }

    @BeforeEach
    void noKnownHosts() throws Exception {
        Files.deleteIfExists(knownHosts);
    }

    /** SSHD 2.3.0 looks the server up by the name its address resolves to, too: both are listed. */
    static void listHostKey(PublicKey key) throws Exception {
        int port = server.getPort();
        Files.writeString(knownHosts, "[127.0.0.1]:" + port + ",[localhost]:" + port + " " + PublicKeyEntry.toString(key) + "\n");
    }

    /** Opens and authenticates a session with the client the impl keeps. */
    static boolean opens(SSH2Impl impl, boolean withPassword) {
        try (ClientSession session = impl.instance.connect("admin", "127.0.0.1", server.getPort())
                .verify(10000).getSession()) {
            if (withPassword) {
                session.addPasswordIdentity("secret");
            }
            session.auth().verify(10000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static SSH2Impl set(SSH2Instance ssh, boolean enableAuth) throws Exception {
        SSH2Impl impl = ssh.createImplement();
        ssh.setInstance(impl, enableAuth);
        return impl;
    }

    @Test
    void withoutCheckingAStartedClientAcceptsAnUnknownServer() throws Exception {
        SSH2Impl impl = set(new SSH2Instance(), false);
        assertTrue(impl.instance.isStarted());
        assertTrue(opens(impl, true));
    }

    @Test
    void checkingAcceptsOnlyTheHostKeyListedInKnownHosts() throws Exception {
        assertThrows(PluginInitializationException.class, () -> set(new SSH2Instance(), true));
        listHostKey(hostKey.getPublic());
        assertTrue(opens(set(new SSH2Instance(), true), true));
        listHostKey(userKey.getPublic());
        assertFalse(opens(set(new SSH2Instance(), true), true));
    }

    @Test
    void reloadRereadsKnownHostsForEveryCheckingClient() throws Exception {
        // a client built before known_hosts existed has no verifier until the host asks for a reload
        SSH2Instance early = new SSH2Instance();
        SSH2Impl earlyImpl = early.createImplement();
        assertThrows(PluginInitializationException.class, () -> early.setInstance(earlyImpl, true));
        listHostKey(userKey.getPublic());
        SSH2Impl impl = set(new SSH2Instance(), true);
        assertFalse(opens(impl, true));
        assertEquals(0, SSH2Instance.refreshHandler.handleEvent());
        assertFalse(opens(earlyImpl, true));
        listHostKey(hostKey.getPublic());
        assertEquals(0, SSH2Instance.refreshHandler.handleEvent());
        assertTrue(opens(impl, true));
        assertTrue(opens(earlyImpl, true));
        Files.delete(knownHosts);
        assertThrows(PluginOperationFailedException.class, () -> SSH2Instance.refreshHandler.handleEvent());
    }

    @Test
    void aKeyIdentityWithItsPassPhraseAuthenticates() throws Exception {
        Path key = root.resolve("id_rsa");
        writeEncryptedPem(key, (RSAPrivateCrtKey) userKey.getPrivate(), "pass phrase");
        assertTrue(opens(set(new SSH2Instance(key.toString(), "pass phrase"), false), false));
        assertThrows(PluginInitializationException.class, () -> set(new SSH2Instance(key.toString(), "wrong"), false));
    }

    /** PKCS#1 RSA key in PEM, encrypted the OpenSSL way (AES-128-CBC, key = MD5(pass, salt)). */
    static void writeEncryptedPem(Path file, RSAPrivateCrtKey k, String passPhrase) throws Exception {
        DERWriter der = new DERWriter();
        try (DERWriter seq = der.startSequence()) {
            for (BigInteger i : new BigInteger[] {BigInteger.ZERO, k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient()}) {
                seq.writeBigInteger(i);
            }
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(passPhrase.getBytes(StandardCharsets.UTF_8));
        md5.update(iv, 0, 8);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        for (byte b : iv) {
            hex.write(String.format("%02X", b).getBytes(StandardCharsets.US_ASCII));
        }
        Files.writeString(file, "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nDEK-Info: AES-128-CBC,"
                + hex + "\n\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(aes.doFinal(der.toByteArray()))
                + "\n-----END RSA PRIVATE KEY-----\n");
    }
}
