/*
 * Builds an SSH client through SSH2Instance, with or without a key depending on the arguments, and
 * turns host-key checking on only when the known_hosts file exists, then reports which set-up it
 * made.
 */
package ni.example;

import java.io.File;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;

/**
 * Sets up an SSH client as a plug-in does: with a private key when one is given, checking host
 * keys when a known_hosts exists (at <root>/known_hosts for -Dcom.intel.dcm.configfile=
 * <root>/conf/user.config.xml, else in the working folder), accepting any host key otherwise.
 *
 * Usage: SshExample [key file] [pass phrase]
 */
public class SshExample {
	public static void main(String[] args) {
		String config = System.getProperty("com.intel.dcm.configfile");
		// The path is the property with conf/user.config.xml replaced; if the property lacks that
		// text, it is used unchanged and exists() tests that file instead.
		File knownHosts = new File(config == null ? "known_hosts" : config.replace("conf/user.config.xml", "known_hosts"));
		boolean enableAuth = knownHosts.exists();
		try {
			SSH2Instance ssh = args.length > 0 ? new SSH2Instance(args[0], args.length > 1 ? args[1] : null)
					: new SSH2Instance();
			SSH2Impl impl = ssh.createImplement();
			ssh.setInstance(impl, enableAuth);
			System.out.println("started an SSH client" + (args.length > 0 ? " with the key " + args[0] : "")
					+ (enableAuth ? ", checking host keys against " + knownHosts : ", accepting any host key"));
		} catch (Exception e) {
			System.out.println("set-up failed: " + e.getMessage());
		}
		System.exit(0);
	}
}
