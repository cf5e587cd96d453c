/*
 * Collects SSHD's default client preference lists for ciphers, MACs, signatures and key exchange
 * as package-private fields for ssh2lib to choose from.
 */
package ni.ssh2lib;

import java.util.List;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;

/**
 * The algorithms SSHD offers by default, in its order of preference; ssh_config picks from these.
 */
public class SSH2Const {
	/**
	 * Each field refers to ClientBuilder's own list, so the order is exactly SSHD's.
	 */
	static final List<BuiltinCiphers> builtinCipherFactories = ClientBuilder.DEFAULT_CIPHERS_PREFERENCE;
	static final List<BuiltinMacs> builtinMacFactories = ClientBuilder.DEFAULT_MAC_PREFERENCE;
	static final List<BuiltinSignatures> builtinSignatureFactories = ClientBuilder.DEFAULT_SIGNATURE_PREFERENCE;
	static final List<BuiltinDHFactories> builtinDHFactories = ClientBuilder.DEFAULT_KEX_PREFERENCE;
}
