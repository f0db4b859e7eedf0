package se.lanteno.dynapp.dataobjects;

/**
 * Enumeration of available states of a {@link DataObject DataObject}
 */
public enum DataObjectState {
	
	/**
	 * No state.
	 */
	UNDEFINED, 
	
	/**
	 * Object pending creation.
	 */
	PENDING_CREATE, 
	
	/**
	 * Object pending update.
	 */
	PENDING_UPDATE, 
	
	/**
	 * Object pending deletion.
	 */
	PENDING_DELETE, 
	
	/**
	 * Object synchronized with remote.
	 */
	SYNCHRONIZED
}
