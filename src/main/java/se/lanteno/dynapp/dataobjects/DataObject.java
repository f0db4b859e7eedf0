/*
 * Presents one stored row of a model entity as Content. Attribute values come from a ContentValues
 * map, and the attribute and relationship maps define which names the row has. References are
 * resolved on demand through DataObjectSource. getObject looks up the referenced entity by the
 * stored value, and getObjects asks for rows of the related entity whose parent is this object's
 * identifier. toJson puts the identifier, the attribute values and each resolvable relationship
 * list into one JSON object.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.ContentValues;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.InvalidTypeException;
import se.lanteno.dynapp.content.NoValueException;
import se.lanteno.dynapp.content.ValueException;

/**
 * Class DataObject represent and object of a defined entity.
 */
public class DataObject implements Content {
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Variables 
	// ////////////////////////////////////////////////////////////////////////////////
	
	private final DataObjectSource source;
	/**
	 * Attribute definitions keyed by name; they also decide which keys toJson writes.
	 */
	private final Map<String, Attribute> attributes;
	/**
	 * May be null when the entity has no relationships, and the relationship methods check for
	 * that.
	 */
	private final Map<String, Relationship> relationships;
	private final ContentValues values;
	private final String name;
	/**
	 * Explicit identifier; when it is null, getIdentifier uses the "_id" value in values instead.
	 */
	private String identifier;
	private DataObjectState state;
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Constructor 
	// ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create data object
	 * @param source Data Object Source
	 * @param attributes Map of attributes defined for the entity name.
	 * @param relationships Map of relationships defineed for the entity name.
	 * @param values Values 
	 * @param name Entity name
	 */
	public DataObject(DataObjectSource source, Map<String, Attribute> attributes,
			   Map<String, Relationship> relationships, ContentValues values, String name,
			   String identifier, DataObjectState state) {
		this.source = source;
		this.attributes = attributes;
		this.relationships = relationships;
		this.values = values;
		this.name = name;
		this.identifier = identifier;
		this.state = state;
	}

	public Set<String> getAttributeNamesSet() {
		return this.attributes.keySet();
	}
	
	public Set<String> getRelationshipsSet() {
		return this.relationships != null ? this.relationships.keySet() : null;
	}
	
	public Map<String, Attribute> getAttributes() {
		return attributes;
	}
	
	@Override
	public Object get(String name) {
		// Unlike the JSON-backed Content, a missing name yields null here rather than an
		// exception.
		return this.values.get(name);
	}
	
	@Override
	public Object opt(String name) {
		return this.values.get(name);
	}
	
	@Override
	public String getString(String name) throws NoValueException {
		// A key present with a null value is treated the same as a missing key, and both throw
		// NoValueException.
		if(this.values.containsKey(name)) {
			Object value = this.values.get(name);
			if(value != null) {
				return value.toString();
			}
		}
		
		throw new NoValueException();
	}
	
	@Override
	public String optString(String name) {
		return optString(name, null);
	}

	@Override
	public String optString(String name, String def) {
		try {
			return getString(name);
		}
		catch (NoValueException nve) {
			return def; 
		}
	}
	
	@Override
	public int getInt(String name) throws ValueException {
		if(this.values.containsKey(name)) {
			Object value = this.values.get(name);
			if(value != null) {
				// An Integer is returned directly; any other value is parsed from its string form.
				// So "42" gives 42, while "4.2" or "abc" raise InvalidTypeException.
				if(value instanceof Integer) {
					return ((Integer) value).intValue();
				}
				else {
					try {
						return Integer.parseInt(value.toString());
					}
					catch(NumberFormatException nfe) {
						throw new InvalidTypeException(nfe);
					}
				}
			}
		}
		
		// Reached when the key is absent or its value is null.
		throw new NoValueException();
	}

	@Override
	public DataObject getObject(String name) {
		// Returns null unless name is a defined attribute with a non-null value. That value is
		// used as the identifier of the referenced object within the attribute's entity.
		Attribute attribute = this.attributes.get(name);
		if(attribute == null) {
			return null;
		}
		
		Object value = this.values.get(name);
		if(value == null) {
			return null;
		}
		
		return this.source.getObject(attribute.getEntity(), value.toString());
	}

	@Override
	public ObjectCursorWrapper getObjects(String name) {
		if(this.relationships == null || !this.relationships.containsKey(name)) {
			return null;
		}
		
		Relationship relationship = this.relationships.get(name);
		String entityName = relationship.getEntity();
		// Related rows are selected with this object's identifier as their parent.
		String identifier = getIdentifier();
		
		return this.source.getObjects(entityName, identifier);
	}		
	
	public String getIdentifier() {
		// Falls back to the row's _id column, read as a string.
		return this.identifier != null ? this.identifier : values.getAsString("_id");
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get state of object.
	 * @return Current state.
	 */
	public DataObjectState getState() {
		return state;
	}
	
	/**
	 * Set state of object.
	 * @param state New state.
	 */
	public void setState(DataObjectState state) {
		this.state = state;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		
		JSONObject json = new JSONObject();
		
		json.put("identifier", getIdentifier());
		
		// Names come from the attribute definitions, not from values, so a value stored under an
		// undefined name is left out.
		for(String attributeName : getAttributeNamesSet()) {
			Object value = get(attributeName);
			json.put(attributeName, value);
		}

		if(getRelationshipsSet() != null) {
			for(String relationshipName : getRelationshipsSet()) {
				// A relationship whose list cannot be resolved is skipped; otherwise its rows are
				// added as a JSON array under the relationship's name.
				ObjectCursorWrapper objects = getObjects(relationshipName);
				if(objects == null || json.length() < 1) {
					continue;
				}
				JSONArray relatedObjectJsons = objects.toJsonArray();
				json.put(relationshipName, relatedObjectJsons);
			}
		}

		return json;
	}

}
