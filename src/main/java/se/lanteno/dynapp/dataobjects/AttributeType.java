package se.lanteno.dynapp.dataobjects;

/**
 * 
 * Type of attribute.
 * 
 */
public enum AttributeType {

	/**
	 * String value.
	 */
	STRING,
	
	/**
	 * Identifier.
	 */
	IDENTIFIER,
	
	/**
	 * media denoted by file path.
	 */
	MEDIA,
	
	/**
	 * Integer value.
	 */
	INTEGER,
	
	/**
	 * Floating point value.
	 */
	FLOAT,
	
	/**
	 * Boolean value.
	 */
	BOOLEAN,
	
	/**
	 * Date value.
	 */
	DATE
}
