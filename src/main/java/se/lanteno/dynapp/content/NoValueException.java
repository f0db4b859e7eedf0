package se.lanteno.dynapp.content;

/**
 * Excpetion raised to indicate missing value.
 */
public class NoValueException extends ValueException {

	/**
	 * No value exception.
	 */
	public NoValueException() {
		super();
	}

	/**
	 * No value exception.
	 * @param ne Reason.
	 */
	public NoValueException(Exception ne) {
		// Keeps the lookup failure, such as a JSONException, as the cause.
		super(ne);
	}
	
}
