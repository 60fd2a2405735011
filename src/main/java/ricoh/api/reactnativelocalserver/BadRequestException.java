package ricoh.api.reactnativelocalserver;

/**
 * Checked exception carrying either a cause or a message.
 */
class BadRequestException extends Exception {
    BadRequestException(Throwable cause) {
        super(cause);
    }

    BadRequestException(String message) {
        super(message);
    }
}
