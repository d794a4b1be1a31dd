package co.eldenor.android.messenger.exception;

/**
 * FieldNotFoundException is thrown in situations where an expected field was not present.
 */
public class FieldNotFoundException extends Exception {

    public FieldNotFoundException() {
        super();
    }

    /**
     * The message reads "The field 'x' is missing"; a null name prints as 'null'.
     */
    public FieldNotFoundException(String fieldName) {
        super("The field '" + fieldName + "' is missing");
    }
}
