/*
 * Checked exception carrying only a message about a configuration problem.
 */
package ni.redfishlib;

public class RedfishConfigException extends Exception {
    private static final long serialVersionUID = 6712085177012548441L;

    public RedfishConfigException(String message) {
        super(message);
    }

}
