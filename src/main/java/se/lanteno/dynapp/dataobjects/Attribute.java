package se.lanteno.dynapp.dataobjects;

import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure defining an attribute in the model.
 */
public class Attribute {
	
	private static final String TAG = Attribute.class.getSimpleName();

	private final String name;
	private final AttributeType type;
	private final String entity;
	
	/**
	 * Parse an array of attribute defintions.
	 * @param attributes JSONArray.
	 * @return Set of attributes.
	 * @throws JSONException On parse error.
	 */
	public static Set<Attribute> parse(JSONArray attributes) throws JSONException {
		// Attribute does not override equals, so two definitions with the same name are both kept
		// in the set.
		Set<Attribute> attributeSet = new HashSet<Attribute>();
		for (int i = 0; i < attributes.length(); i++) {
			attributeSet.add(new Attribute(attributes.getJSONObject(i)));
		}
		return attributeSet;
	}

	/**
	 * Attribute.
	 * @param attribute Attribute definition.
	 * @throws JSONException On missing name or type.
	 */
	public Attribute(JSONObject attribute) throws JSONException {
		this.name = attribute.getString("name");
		// A missing name or type throws JSONException. An unknown type becomes STRING.
		this.type = resolveType(attribute.getString("type"));
		// With no entity the value is null, which makes isEntity false.
		this.entity = attribute.optString("entity", null);
	}
	
	private AttributeType resolveType(String type) {
		try {
			// Matching ignores case and surrounding space, so " integer" resolves to INTEGER.
			return AttributeType.valueOf(type.trim().toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException iae) {
			Log.w(TAG, "Unknown type: " + type, iae);
			return AttributeType.STRING;
		}
	}
	
	public boolean isEntity() {
		return this.entity != null;
	}
	
	public String getEntity() {
		return this.entity;
	}
	
	public String getName() {
		return name;
	}
	
	public AttributeType getType() {
		return type;
	}



}
