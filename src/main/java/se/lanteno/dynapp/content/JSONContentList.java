package se.lanteno.dynapp.content;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Content list wrapping JSON array
 */
public class JSONContentList implements ContentList {

	private static final String LOG = JSONContentList.class.getSimpleName();
	
	// ////////////////////////////////////////////////////////////////////////////
	// Variables
	// ////////////////////////////////////////////////////////////////////////////
	
	private final JSONArray array;

	// ////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Construct based on JSON document.
	 * @param json JSON document.
	 * @throws JSONException On parse erro.
	 */
	public JSONContentList(String json) throws JSONException {
		this.array = new JSONArray(json);
	}

	/**
	 * Construct based on existing org.json.JSONArray.
	 * @param array JSONArray
	 */
	public JSONContentList(JSONArray array) {
		// The array is kept as is, so later changes to it show through this list.
		this.array = array;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////////////////////////
	
	
	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.ContentList#toJsonArray()
	 */
	@Override
	public JSONArray toJsonArray() {
		return this.array;
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.ContentList#get(int)
	 */
	@Override
	public Content get(int index) {
		try {
			// An index out of range or an element that is not an object is logged and gives null.
			// Callers must check for null.
			return new JSONContent(this.array.getJSONObject(index));
		} catch (JSONException e) {
			Log.e(LOG, "Could not get object", e);
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.content.ContentList#size()
	 */
	@Override
	public int size() {
		// Counts every element, including those for which get returns null.
		return this.array.length();
	}


}
