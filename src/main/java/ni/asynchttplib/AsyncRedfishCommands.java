/*
 * Reads the Redfish service root through the client; the raw body that StubResponseHandler
 * delivers is parsed here with Jackson, so the caller's handler sees parse failures and transport
 * failures the same way, as (null, exception).
 */
package ni.asynchttplib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Redfish requests that answer with the parsed document.
 */
public class AsyncRedfishCommands {
	/**
	 * A configured ObjectMapper can be shared for reading, so this one instance serves every
	 * callback thread.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Reads the service root /redfish/v1/; the handler gets its JSON object as a HashMap, or
	 * (null, exception).
	 */
	public static void EnumerateRoot(AsyncHttpClientStub client, final NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		if (client == null || handler == null) {
			throw new PluginIllegalArgumentException("client and handler must not be null");
		}
		client.httpGet("/redfish/v1/", new StubResponseHandler(new NodeCommEventHandler() {
			@Override
			public int handleEvent(Object result, Throwable exc) {
				if (exc != null) {
					return handler.handleEvent(null, exc);
				}
				HashMap<?, ?> root;
				try {
					root = mapper.readValue((String) result, HashMap.class);
				} catch (IOException e) {
					return handler.handleEvent(null, e);
				}
				return handler.handleEvent(root, null);
			}
		}, client));
	}
}
