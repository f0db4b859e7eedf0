/*
 * Read access to named values: the get-style methods throw when a name is missing, and the
 * opt-style methods return null or a fallback. Nested values come back as Content or ContentList,
 * and toJson converts the object back to JSON.
 */
package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named-value content object, read from JSON or from a data object.
 */
public interface Content {

    String getString(String name) throws NoValueException;

    String optString(String name);

    String optString(String name, String def);

    int getInt(String name) throws ValueException;

    Object get(String name) throws NoValueException;

    Object opt(String name);

    Content getObject(String name) throws NoValueException;

    ContentList getObjects(String name) throws NoValueException;

    JSONObject toJson() throws JSONException;
}
