package ricoh.api.reactnativelocalserver;

@SuppressWarnings("WeakerAccess")
class MethodNotAllowedException extends Exception {
    MethodNotAllowedException(String message) {
        super(message);
    }
}
