package se.lanteno.dynapp.dataobjects;

/**
 * Keys shared by the JSON configuration, the downloaded data and the column names.
 */
public class Key {
	
	public static final String ENTITIES = "entities";

	/**
	 * The name of the entity
	 */
	public static final String NAME = "name";	
	
	/**
	 * The singular description of the entity,
	 * will be used user facing views. 
	 * Example "Ground occupier"
	 */
	public static final String SINGULAR_DESCRIPTION = "singular_description";
	
	/**
	 * The the plural description of the entity, 
	 * will be used user facing views. 
	 * Example "Ground occupiers"
	 */
	public static final String PLURAL_DESCRIPTION = "plural_description";

	/**
	 * The configuration of an entity
	 */
	public static final String CONFIGURATION = "configuration";
	
	public static final String ATTRIBUTES = "attributes";
	
	public static final String RELATIONSHIPS = "relationships";

	public static final String ENTITY = "entity";

	public static final String TYPE = "type";

	/**
	 * Same text as the field name matched when parsing downloaded data.
	 */
	public static final String OBJECTS = "objects";

	static final String IDENTIFIER = "identifier";

	/**
	 * Also written literally in the delete where clause, so both must change together.
	 */
	public static final String PARENT_IDENTIFIER = "parentIdentifier";

	public static final String STATE = "state";

	static final String DOC_LAST_MODIFIED = "doc_lastmodified";

	/**
	 * Primary key used in local database to identify objects
	 */
	static final String ID = "_id";
	 
}
