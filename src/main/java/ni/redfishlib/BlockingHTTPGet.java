/*
 * Turns an asynchronous HTTP GET into a blocking call. The constructor sends the request with this
 * object as the callback. handleEvent parses the body into a tree with the given mapper, stores
 * it, then sets hasReturned and notifies under this object's lock. getResult waits on the same
 * lock until that flag is set. The flag is never reset, so one instance serves exactly one
 * request.
 */
package ni.redfishlib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

/**
 * Utility class providing blocking behavior to a get operation.
 *
 * @param <T> type of the parsed result
 */
// Make sure the object is created per request
class BlockingHTTPGet<T> implements NodeCommEventHandler {
	// state flag tracking if the request has arrived
	private boolean hasReturned = false;
	// this value protected by "hasReturned"
	private T result;
	private ObjectMapper mapper;

	/**
	 * Sends the underlying http request
	 * 
	 * @param uri
	 * @param client
	 * @param om
	 */
	public BlockingHTTPGet(String uri, AsyncHttpClientStub client, ObjectMapper om) {
		// set before sending: the answer may arrive at once
		this.mapper = om;
		// Send a asynchronous http request, supply the operation object
		// as the callback.
		client.httpGet(uri, new StubResponseHandler(this, client));
	}

	@Override
	public int handleEvent(Object obj, Throwable ex) {
		// Check success
		if (ex == null) {
			try {
				// The tree from readTree is cast to T unchecked, so a T that is not a supertype of
				// the node type fails only where the caller uses the value.
				result = (T) mapper.readTree((String) obj);
			} catch (IOException e) {
				// A body that is not valid JSON gives a null result, the same as a transport
				// failure.
				e.printStackTrace();
				result = null;
			}
		}
		// failure
		else {
			result = null;
		}
		// Everything done, wake up the waiting thread
		synchronized (this) {
			hasReturned = true;
			notify();
		}
		return 0;
	}

	/**
	 * Blocks till the response has arrived or the waiting thread is interrupted
	 * 
	 * @return the parsed response, or null on failure
	 */
	public T getResult() {
		// Sleep until the Http request returns
		synchronized (this) {
			while (!hasReturned) {
				try {
					// Each wait lasts at most 2000 ms and the loop rechecks the flag, so a missed
					// or spurious wake-up only delays the return. An interrupt ends the wait and
					// returns whatever result holds, which is null if no reply came yet.
					wait(2000);
					continue;
				} catch (InterruptedException ex) {
				}
				break;
			}
		}
		return result;
	}
}
