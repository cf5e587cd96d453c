/*
 * Builds Apache MINA SSHD clients for an SSH plugin: a plain client that accepts any server key,
 * and an authenticating client that checks server keys against a known_hosts file. Class loading
 * reads ssh_config once into static cipher, MAC, host-key and key-exchange lists, and every client
 * built afterward receives them. Each object keeps both clients, and every authenticating client
 * also goes into a shared static list, so the refresh handler can push a key verifier to all of
 * them. Callers build an object, get an SSH2Impl from createImplement, then call setInstance to
 * give it one client and start that client.
 */
package ni.ssh2lib;

import com.intel.dcm.core.Core;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.PluginEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.keys.ClientIdentityLoader;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.OptionalFeature;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.kex.KeyExchange;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.Signature;

public class SSH2Instance {

	/**
	 * Client used when authentication is off; the key constructor sets it to null when its key
	 * load fails, and setInstance then rejects it.
	 */
	private SshClient instance = null;
	/**
	 * Client used when authentication is on; it is added to authInstList as soon as it is created,
	 * and it is set to null when setup fails.
	 */
	private SshClient authInstance = null;

	// verifies hosts against known_hosts, rejects unknown hosts
	ServerKeyVerifier keyVerifier = null;
	
	/**
	 * Holds the authenticating clients of all objects and is guarded by locking the list itself;
	 * within this class entries are only added, never removed.
	 */
	private static LinkedList<SshClient> authInstList = new LinkedList<SshClient>();
	
	/**
	 * Algorithm lists filtered by ssh_config; each stays null when its key is absent, and a null
	 * list means clients keep the library defaults.
	 */
	static List<NamedFactory<Cipher>> cipherFactories;
	static List<NamedFactory<Mac>> macFactories;
	static List<NamedFactory<Signature>> signatureFactories;
	static List<NamedFactory<KeyExchange>> keyExchangeFactories;
	
	static {
		// Runs once at class load, before any constructor, so the lists are filled before any
		// client copies them.
		readCustomizedAlgorithms();
	}
	
	/**
	 * Shared by all objects and created at most once, by the first setInstance call with
	 * authentication on; it is bound to that object's keyVerifier.
	 */
	static ReloadCredentialHandler refreshHandler = null;
	
	private static String removeLogUser(String message) {
		if(message == null || message.isEmpty()) {
			return message;
		}
		
		return message.replaceAll("\\[[^\\[]+?@", "[****@");
	}
	
	/**
	 * Registered with the core as the handler for refreshing SSH auth keys. It rebuilds the
	 * known_hosts path the same way the default constructor does and throws if the file is
	 * missing. It then applies this object's verifier to every client in authInstList, so clients
	 * of other objects get it too.
	 */
	class ReloadCredentialHandler implements PluginEventHandler {
        public int handleEvent() throws PluginOperationFailedException {
            // get file path
            String DcmConfigFile = "com.intel.dcm.configfile";
            String KnownHostsFilePath = "";
            String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
            String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
            String knownHostsFileName = "known_hosts";

            // read system property of Delegate Config File
            String DcmConfigPath = System.getProperty(DcmConfigFile);
            if (DcmConfigPath != null) {
                if (DcmConfigPath.contains(DcmConfigRelativeFilePathInWin)) {
                    // Cuts the relative config path out of the property value, leaving the install
                    // root: "/opt/app/conf/user.config.xml" becomes "/opt/app/", then
                    // "/opt/app/known_hosts". If neither relative path occurs, the whole value is
                    // kept and the file name is appended to it directly.
                    KnownHostsFilePath = DcmConfigPath.replace(DcmConfigRelativeFilePathInWin, KnownHostsFilePath);
                } else {
                    KnownHostsFilePath = DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux, KnownHostsFilePath);
                }
                KnownHostsFilePath = KnownHostsFilePath.concat(knownHostsFileName);
            } else {
                KnownHostsFilePath = knownHostsFileName;
            }

            File file = new File(KnownHostsFilePath);
            if (!file.exists()) {
                throw new PluginOperationFailedException("Known_hosts file does not exist or unaccessable");
            }

            // An existing verifier is kept as it is; one is built from the file only when none
            // exists yet.
            if (keyVerifier == null) {
                keyVerifier = new DefaultKnownHostsServerKeyVerifier(
                        RejectAllServerKeyVerifier.INSTANCE, false, file);
            }
            if (keyVerifier != null) {
                synchronized (authInstList) {
                    for (SshClient authInstance : authInstList) {
                        authInstance.setServerKeyVerifier(keyVerifier);
                    }
                }
            }
            return 0;
        }
    }
	
	/**
	 * Keeps the factories whose names are in customized, in the order of the preferred list rather
	 * than the order written in ssh_config. Every caller passes ignoreUnsupported as true, so
	 * isSupported is not consulted. When nothing matches, the result is an empty list.
	 */
	private static <T, E extends NamedFactory<T> & OptionalFeature> List<NamedFactory<T>> getCustomizedFactories(
            boolean ignoreUnsupported, Collection<? extends E> preferred, Set<String> customized) {
		return preferred.stream().filter(f -> ignoreUnsupported || f.isSupported())
				.filter(f -> customized.contains(f.getName()))
				.collect(Collectors.toList());
    }
	
	/**
	 * Like getCustomizedFactories, but it matches on the source item's name, read through a cast
	 * to NamedResource, and then converts each kept item with xform.
	 */
	private static <S extends OptionalFeature, T, E extends NamedFactory<T>> List<NamedFactory<T>> getXformCustomizedFactories(
            boolean ignoreUnsupported, Collection<? extends S> preferred,
            Function<? super S, ? extends E> xform, Set<String> customized) {
		return preferred.stream().filter(f -> ignoreUnsupported || f.isSupported())
		.filter(f -> customized.contains(((NamedResource) f).getName()))
		.map(xform).collect(Collectors.toList());
		}
	
	/**
	 * Loads ssh_config from next to the configured user.config.xml, or from the working directory
	 * when the property is unset or names another file. A missing or unreadable file is logged and
	 * leaves the properties empty, so all four lists stay null.
	 */
	private static void readCustomizedAlgorithms() {

        String DcmConfigFile = "com.intel.dcm.configfile";
        String DcmConfigFileName = "user.config.xml";
        String SshConfigFileName = "ssh_config";
        String SshConfigFile = null;

        // read system property of Delegate Config File
        String DcmConfigPath = System.getProperty(DcmConfigFile);
        if((DcmConfigPath != null) && (DcmConfigPath.contains(DcmConfigFileName))) {
            // For example, "/opt/app/conf/user.config.xml" becomes "/opt/app/conf/ssh_config".
            SshConfigFile = DcmConfigPath.replace(DcmConfigFileName, SshConfigFileName);
        }
        else {
            SshConfigFile = SshConfigFileName;
        }

        FileInputStream inputStream = null;
        Properties prop = null;

        try {
            prop = new Properties();
            File f = new File(SshConfigFile);
            inputStream = new FileInputStream(f);

            if (inputStream != null) {
                prop.load(inputStream);
            }

        } catch (Exception e) {
            PluginLogger.error("Loading ssh_config failed. " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Exception ignored
                }
            }
        }

        if(prop == null) {
        	return;
        }
        String propValue;
        
        String keyCipherValue = "Ciphers";
        propValue = prop.getProperty(keyCipherValue);
        if (propValue != null) {
        	// Names are split on commas without trimming, so "a, b" yields " b", which matches no
        	// factory name.
        	Set<String> ciphers = new HashSet<String>(Arrays.asList(propValue.split(",")));
        	cipherFactories = getCustomizedFactories(true, SSH2Const.builtinCipherFactories, ciphers);
        }
        
        String keyMACValue = "MACs";
        propValue = prop.getProperty(keyMACValue);
        if (propValue != null) {
        	Set<String> macs = new HashSet<String>(Arrays.asList(propValue.split(",")));
        	macFactories = getCustomizedFactories(true, SSH2Const.builtinMacFactories, macs);
        }
        
        String keyHostKeyValue = "HostKeyAlgorithms";
        propValue = prop.getProperty(keyHostKeyValue);
        if (propValue != null) {
        	Set<String> signatureAlgorithms = new HashSet<String>(Arrays.asList(propValue.split(",")));
        	signatureFactories = getCustomizedFactories(true, SSH2Const.builtinSignatureFactories, signatureAlgorithms);
        }
        
        String keyKexValue = "KexAlgorithms";
        propValue = prop.getProperty(keyKexValue);
        if (propValue != null) {
        	Set<String> kexAlgorithms = new HashSet<String>(Arrays.asList(propValue.split(",")));
        	// Key exchange names are matched against the built-in DH factories, and the kept ones
        	// are converted to client key exchange factories with ClientBuilder.DH2KEX.
        	keyExchangeFactories = getXformCustomizedFactories(true, SSH2Const.builtinDHFactories, ClientBuilder.DH2KEX, kexAlgorithms);
        }
	}

	// init mina-ssh2 library
	public SSH2Instance() {
		// The plain client gets the ssh_config algorithm lists; setInstance chooses its server key
		// check later.
		instance = SshClient.setUpDefaultClient();
		
		if (cipherFactories != null) {
			instance.setCipherFactories(cipherFactories);
		}
		
		if (macFactories != null) {
			instance.setMacFactories(macFactories);
		}
		
		if (signatureFactories != null) {
			instance.setSignatureFactories(signatureFactories);
		}
		
		if (keyExchangeFactories != null) {
			instance.setKeyExchangeFactories(keyExchangeFactories);
		}
		
		try {
			authInstance = SshClient.setUpDefaultClient();
			
			if (cipherFactories != null) {
				authInstance.setCipherFactories(cipherFactories);
			}
			
			if (macFactories != null) {
				authInstance.setMacFactories(macFactories);
			}
			
			if (signatureFactories != null) {
				authInstance.setSignatureFactories(signatureFactories);
			}
			
			if (keyExchangeFactories != null) {
				authInstance.setKeyExchangeFactories(keyExchangeFactories);
			}
			// The client joins the shared list before known_hosts is checked, so it stays in the
			// list even when the steps below return early or fail.
			synchronized(authInstList) {
				authInstList.add(authInstance);
			}
			
			// get file path
			String DcmConfigFile = "com.intel.dcm.configfile";
			String KnownHostsFilePath = "";
			String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
			String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
			String knownHostsFileName = "known_hosts";

			// read system property of Delegate Config File
			String DcmConfigPath = System.getProperty(DcmConfigFile);
			if (DcmConfigPath != null) {
				if (DcmConfigPath.contains(DcmConfigRelativeFilePathInWin)) {
					KnownHostsFilePath = DcmConfigPath.replace(DcmConfigRelativeFilePathInWin, KnownHostsFilePath);
				} else {
					KnownHostsFilePath = DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux, KnownHostsFilePath);
				}
				KnownHostsFilePath = KnownHostsFilePath.concat(knownHostsFileName);
			}
			else {
				KnownHostsFilePath = knownHostsFileName;
			}

			File file = new File(KnownHostsFilePath);
			// Without known_hosts the constructor returns with authInstance set but no verifier on
			// it, and keyVerifier still null; setInstance with authentication on then throws at
			// its keyVerifier check.
			if (!file.exists()) {
				return;
			}

			if (keyVerifier == null) {
				keyVerifier = new DefaultKnownHostsServerKeyVerifier(
						RejectAllServerKeyVerifier.INSTANCE, false, file);
			}
			if (keyVerifier != null) {
				synchronized(authInstList) {
					authInstance.setServerKeyVerifier(keyVerifier);
				}
			}
		}
		catch(Exception e) {
			PluginLogger.debug("Loading known_hosts failed. " + e.getMessage());
			// Any failure while building the verifier leaves no authenticating client, which
			// setInstance reports when authentication is requested.
			authInstance = null;
		}
	}

	// custom default private keys
	public SSH2Instance(String key, String passPhrase) {

		try {
			// Both clients get the same algorithms and key pairs; unlike the default constructor,
			// this one sets no known_hosts verifier, so keyVerifier stays null for this object.
			instance = SshClient.setUpDefaultClient();
			setCustomizedAlgorithms(instance);
			
			authInstance = SshClient.setUpDefaultClient();
			setCustomizedAlgorithms(authInstance);
			
			synchronized(authInstList) {
				authInstList.add(authInstance);
			}
			FilePasswordProvider instPasswordProvider = FilePasswordProvider
					.of(passPhrase);
			// Reads key pairs from the file named by key and decrypts them with passPhrase; every
			// pair is added to both clients.
			Iterable<KeyPair> instPair = ClientIdentityLoader.DEFAULT
					.loadClientIdentities(null,
							NamedResource.ofName(key), instPasswordProvider);
			for (KeyPair kp : instPair) {
				instance.addPublicKeyIdentity(kp);
				authInstance.addPublicKeyIdentity(kp);
			}
		} catch (IOException | GeneralSecurityException e) {
			PluginLogger.debug("Set key passPhrase failed. " + e.getMessage());
			// A key that cannot be read or decrypted drops both clients, so setInstance throws in
			// either mode.
			authInstance = null;
			instance = null;
		}

	}
	
	// the algorithms that ssh_config names, as the default constructor sets them
	private static void setCustomizedAlgorithms(SshClient client) {
		if (cipherFactories != null) {
			client.setCipherFactories(cipherFactories);
		}
		if (macFactories != null) {
			client.setMacFactories(macFactories);
		}
		if (signatureFactories != null) {
			client.setSignatureFactories(signatureFactories);
		}
		if (keyExchangeFactories != null) {
			client.setKeyExchangeFactories(keyExchangeFactories);
		}
	}
	
	/**
	 * Each call returns a new SSH2Impl, which setInstance then gives a client.
	 */
	public SSH2Impl createImplement() {
		return new SSH2Impl();
	}
	
	// set server key verifier and start
	public void setInstance(SSH2Impl impl, boolean enableAuth) throws PluginInitializationException{
		// With authentication on, the client is started and the refresh handler registered before
		// the verifier is checked, so a missing verifier throws only after the client has started.
		if(enableAuth) {
			if (authInstance == null) {
				PluginLogger.error("Unable to load known_hosts to authenticate device.");
				throw new PluginInitializationException("Known_hosts file is not exist or unaccessable");
			}
			impl.setInstance(authInstance);
			authInstance.start();
			// The handler is static, so only the first authenticating object registers it.
			if(refreshHandler == null) {
	            refreshHandler = new ReloadCredentialHandler();
	            Core.getInstance().getDcControl().setRefreshSshAuthKeyHandler(refreshHandler);
			}
			if (keyVerifier == null) {
				PluginLogger.error("Unable to initialize key verifier.");
				throw new PluginInitializationException("Unable to initialize key verifier");
			}
			impl.setKeyVerifier(keyVerifier);
		}
		else {
			if (instance == null) {
				PluginLogger.error("ssh2lib instance is null.");
				throw new PluginInitializationException("ssh2lib instance is null");
			}
			impl.setInstance(instance);
			instance.start();
			// Without authentication, the plain client accepts any server key.
			impl.setKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		}
	}
}
