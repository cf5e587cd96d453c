/*
 * Mutable holder whose package-private fields stay null until their setters run, so readers in
 * ssh2lib must cope with a session not yet set up.
 */
package ni.ssh2lib;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;

/**
 * Holds the started client and the host key verifier that SSH2Instance chose for a session.
 */
public class SSH2Impl {
	SshClient instance = null;
	ServerKeyVerifier keyVerifier = null;

	public void setInstance(SshClient client) {
		instance = client;
	}

	public void setKeyVerifier(ServerKeyVerifier verifier) {
		keyVerifier = verifier;
	}
}
