/*
 * A ValueException subtype that wraps the cause of a type mismatch and passes it to its parent
 * unchanged.
 */
package se.lanteno.dynapp.content;

/**
 * Exception raised when a value is not of the requested type.
 */
public class InvalidTypeException extends ValueException {

	/**
	 * Invalid type exception.
	 * @param ne Reason.
	 */
	public InvalidTypeException(Exception ne) {
		super(ne);
	}
}
