/*
 * Checked exception carrying no message or cause; its type alone is the signal.
 */
package jallemex.netpower.no.jallemex.exceptions;

public class MissingRequiredPlayServicesException extends Exception {

    public MissingRequiredPlayServicesException() {
        super();
    }

}
