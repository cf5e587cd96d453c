/*
 * Immutable record of one queued request: operation, target URL, body and the handler for its
 * outcome; toString shows only the URL.
 */
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

class HttpRequest {
    public final String action;
    public final String url;
    public final String payload;
    public final NodeCommEventHandler callback;

    public HttpRequest(String op, String dst, String message, NodeCommEventHandler cb) {
        action = op;
        url = dst;
        payload = message;
        callback = cb;
    }

    @Override
    public String toString() {
        return url;
    }
}
