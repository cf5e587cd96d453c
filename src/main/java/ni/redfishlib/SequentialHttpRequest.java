/*
 * Sends HTTP requests one at a time in arrival order, keeping only the head of a FIFO queue in
 * flight. inQueue starts a request only when the queue was empty; each response arrives through
 * handleEvent, which removes the head, passes the result to that request's own callback, then
 * sends the next.
 */
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.LinkedList;
import java.util.Queue;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

class SequentialHttpRequest implements NodeCommEventHandler
{
    private AsyncHttpClientStub client;
    /**
     * Head is the request in flight; the rest wait. Guarded by synchronizing on itself.
     */
    private Queue<HttpRequest> requests;
    private String ipv4;

    SequentialHttpRequest(AsyncHttpClientStub stub, String ip)
    {
        client = stub;
        requests = new LinkedList<>();
        ipv4 = ip;
    }

    public String getIp()
    {
        return ipv4;
    }

    public void clearClient()
    {
        client = null;
    }

    /**
     * Only GET and POST are accepted; other actions are rejected before they are queued.
     */
    public void inQueue(HttpRequest request) throws RedfishUsageException
    {
        int queueCount = 0;
        if (!request.action.toUpperCase().equals("GET") && !request.action.toUpperCase().equals("POST"))
        {
            throw new RedfishUsageException(request.action + " action not supported");
        }
        synchronized (requests)
        {
            requests.offer(request);
            queueCount = requests.size();
        }
        // A size of 1 means nothing was in flight, so this caller must start it; otherwise the
        // running chain picks it up.
        if (queueCount == 1) // first one offered
        {
            fire(requests.peek());
        }
    }

    @Override
    public int handleEvent(Object unknown, Throwable e)
    {
        HttpRequest next = null;
        HttpRequest removed = null;
        synchronized (requests)
        {
            removed = requests.poll();
            next = requests.peek();
        }
        // The callback runs after the head is removed, so a request it queues on an empty queue
        // starts at once instead of waiting behind a finished one.
        removed.callback.handleEvent(unknown, e); // result is handled by the request's own callback
        if (next != null)
        {
            fire(next);
        }
        return 0;
    }

    /**
     * The stub routes the response back into handleEvent of this queue.
     */
    private void fire(HttpRequest cur)
    {
        if (cur.action.toUpperCase().equals("GET"))
        {
            client.httpGet(cur.url, new StubResponseHandler(this, client));
        }
        else if (cur.action.toUpperCase().equals("POST"))
        {
            client.httpPost(cur.url, cur.payload, new StubResponseHandler(this, client));
        }
    }
}
