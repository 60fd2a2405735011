/*
 * A checked exception with only a message; the server's 404 answers name it.
 */
package ricoh.api.reactnativelocalserver.exceptions;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
