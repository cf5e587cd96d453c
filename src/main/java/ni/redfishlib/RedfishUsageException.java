/*
 * Checked exception carrying only a message, answered when a request does not fit its block's
 * action.
 */
package ni.redfishlib;

public class RedfishUsageException extends Exception {
    private static final long serialVersionUID = -2931826405627281935L;

    public RedfishUsageException(String message) {
        super(message);
    }

}
