package top.thinkin.lightd.base;

/**
 * Stand-in for the store error of the embedded key-value library top.thinkin.lightd (written from
 * the calls of 007_local). It is a checked exception: the callers' ExceptionFilter lets checked
 * exceptions through to "log and return a default".
 */
public class StoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
