/*
 * The checked error of the metadata code, made either from a message or from a cause.
 */
package ricoh.api.reactnativelocalserver.metadata;

public class MetadataException extends Exception {
    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(Throwable cause) {
        super(cause);
    }
}
