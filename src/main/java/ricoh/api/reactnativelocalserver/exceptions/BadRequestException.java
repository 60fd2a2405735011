package ricoh.api.reactnativelocalserver.exceptions;

/**
 * Checked exception carrying a cause, a message, or both.
 */
public class BadRequestException extends Exception {
    public BadRequestException(Throwable cause) {
        super(cause);
    }

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
