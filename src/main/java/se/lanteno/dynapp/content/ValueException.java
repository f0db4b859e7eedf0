package se.lanteno.dynapp.content;

/**
 * Exception raised when issue with value occur.
 *
 */
public class ValueException extends Exception {

	/**
	 * Value exception.
	 */
	public ValueException() {
		super();
	}

	/**
	 * Value exception.
	 * @param ne Reason.
	 */
	public ValueException(Exception ne) {
		// Base of the value errors, so catching it also catches NoValueException.
		super(ne);
	}
	
}
