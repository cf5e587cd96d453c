/*
 * Created once per request with the client's retry count; when the request ends the client calls
 * completed, which on a transport failure resends the same request with itself as handler until
 * the count runs out.
 */
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Hands one request's outcome to its callback once: a 2xx body as (body, null), anything else as
 * (null, exception). A request that failed in transport is sent again while retries are left.
 */
public class StubResponseHandler {
	private final NodeCommEventHandler callback;
	private final AsyncHttpClientStub client;
	private int retriesLeft;

	public StubResponseHandler(NodeCommEventHandler nceh, AsyncHttpClientStub stub) {
		callback = nceh;
		client = stub;
		retriesLeft = stub.getRetryCnt();
	}

	void completed(HttpRequest request, HttpResponse<String> response, Throwable exc) {
		if (exc != null) {
			if (retriesLeft > 0) {
				retriesLeft--;
				client.send(request, this);
				return;
			}
			// Takes one level of cause when there is one, so the message names the underlying
			// failure.
			Throwable cause = exc.getCause() != null ? exc.getCause() : exc;
			callback.handleEvent(null, new PluginCommunicationException(
					request.method() + " " + request.uri() + " failed: " + cause));
		} else if (response.statusCode() / 100 == 2) {
			callback.handleEvent(response.body(), null);
		} else {
			callback.handleEvent(null, new PluginCommunicationException(
					request.method() + " " + request.uri() + " answered HTTP " + response.statusCode()));
		}
	}
}
