/*
 * Adapts an org.json JSONObject to the Content interface. The required getters turn any
 * JSONException, such as a missing key or a value of the wrong type, into NoValueException. The
 * opt getters return null or the given default instead of throwing. Nested objects and arrays come
 * back wrapped in new JSONContent and JSONContentList views over the same parsed data.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content wrapping JSON object
 */
public class JSONContent implements Content {
	
	// ////////////////////////////////////////////////////////////////////////////
	// Variables 
	// ////////////////////////////////////////////////////////////////////////////
	
	private JSONObject object;
	
	// ////////////////////////////////////////////////////////////////////////////
	// Constructors 
	// ////////////////////////////////////////////////////////////////////////////
	
	public JSONContent(JSONObject object) {
		this.object = object;
	}

	/**
	 * Construct JSONContent using JSON document.
	 * @param json Document to parse
	 * @throws JSONException on parse error
	 */
	public JSONContent(String json) throws JSONException {
		this.object = new JSONObject(json);
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// Methods 
	// ////////////////////////////////////////////////////////////////////////////
	
	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.Content#getString(java.lang.String)
	 */
	@Override
	public String getString(String name) throws NoValueException {
		try {
			// Android's JSONObject returns a non-string value such as a number in string form; a
			// missing key ends in NoValueException.
			return this.object.getString(name);
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}
	
	@Override
	public String optString(String name) {
		// Passes null as the default, so a missing key yields null rather than the empty string
		// that JSONObject.optString(name) would give.
		return optString(name, null);
	}

	@Override
	public String optString(String name, String def) {
		return this.object.optString(name, def);
	}
	
	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.Content#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String name) throws NoValueException {
		try {
			// JSONObject coerces a numeric string such as "12" to 12; a value it cannot convert
			// throws, and that becomes NoValueException.
			return this.object.getInt(name);
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}
	
	@Override
	public Object get(String name) throws NoValueException {
		try {
			return this.object.get(name);
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}
	
	@Override
	public Object opt(String name) {
		return this.object.opt(name);
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.Content#getObject(java.lang.String)
	 */
	@Override
	public Content getObject(String name) throws NoValueException {
		try {
			// The returned content wraps the nested JSONObject itself, so both views work on the
			// same data.
			return new JSONContent(this.object.getJSONObject(name));
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.Content#getObjects(java.lang.String)
	 */
	@Override
	public ContentList getObjects(String name) throws NoValueException {
		try {
			return new JSONContentList(this.object.getJSONArray(name));
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}
	
	/**
	 * Get array of untyped values.
	 * @param name Attribute name.
	 * @return Array of values.
	 */
	public Object[] getArray(String name) throws NoValueException {
		try {
			// Fills a plain array with each element in order. A missing key or a value that is not
			// an array raises NoValueException.
			JSONArray array = this.object.getJSONArray(name);
			Object[] values = new Object[array.length()];
			for (int i = 0 ; i < array.length(); i++) {
				values[i] = array.get(i);
			}
			return values;
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}
	
	/**
	 * Get array of string values.
	 * @param name Attribute name.
	 * @return Array of strings.
	 */
	public String[] getStringArray(String name) throws NoValueException {
		try {
			JSONArray array = this.object.getJSONArray(name);
			String[] values = new String[array.length()];
			for (int i = 0 ; i < array.length(); i++) {
				// getString coerces each element, so a numeric element comes back in its string
				// form.
				values[i] = array.getString(i);
			}
			return values;
		} catch (JSONException e) {
			throw new NoValueException(e);
		}
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.Content#toJson()
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		// Returns the wrapped object itself, so any edit to the result changes this content.
		return this.object;
	}


}
