/*
 * Checked exception that carries only a message and no other state.
 */
package ricoh.api.reactnativelocalserver.exceptions;

@SuppressWarnings("WeakerAccess")
public class MethodNotAllowedException extends Exception {
    public MethodNotAllowedException(String message) {
        super(message);
    }
}
