package ch.vellatia.wlprinter;

/**
 * Exception to be thrown when a document has a format that is not known.
 *
 */
public class UnsupportedFormatException extends Exception {

    /**
     * Thrown when a document's leading bytes match no known type.
     */
    public UnsupportedFormatException() {
    }

    public UnsupportedFormatException(String msg) {
        super(msg);
    }
}
