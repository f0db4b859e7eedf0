/*
 * Turns value maps and database rows into DataObjects for one entity, using the attributes and
 * optional relationships from that entity's configuration. createObject inserts a row through the
 * source's database helper with a random UUID identifier and PENDING_CREATE state. It then asks
 * the source to create a child for each relationship whose value is a map, passing the new
 * identifier as the parent. buildObject reads a row back from a cursor, typing FLOAT and INTEGER
 * columns and taking state and identifier from fixed column names.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectBuilder {

    private final static String TAG = ObjectBuilder.class.getSimpleName();

    private final String name;
    private final Set<Attribute> attributes;
    private final Set<Relationship> relationships;
    /**
     * These name lookups are handed to every DataObject built here. A repeated attribute or
     * relationship name keeps the last one parsed.
     */
    private final Map<String,Attribute> attributeMap = new HashMap<>();
    private final Map<String,Relationship> relationshipMap = new HashMap<>();
    private final DataObjectSource source;

    public ObjectBuilder(DataObjectSource source, String name, JSONObject configuration)
            throws JSONException {
        this.source = source;
        attributes = Attribute.parse(configuration.getJSONArray("attributes"));
        for ( Attribute attribute : attributes ) {
            attributeMap.put(attribute.getName(), attribute);
        }
        // relationships is null, not empty, when the configuration has no relationships array, so
        // each use checks for null.
        relationships = Relationship.parse(configuration.optJSONArray(Relationship.RELATIONS));
        if ( relationships!=null ) {
            for ( Relationship relationship : relationships ) {
                relationshipMap.put(relationship.getName(),relationship);
            }
        }
        this.name = name;
    }

    /**
     * Only keys that name an attribute are copied, after conversion by putNativeValue. A key
     * naming a relationship becomes a child object when its value is a map, and any other key is
     * ignored. The parent row is inserted before its children.
     */
    public DataObject createObject(Map<String, Object> values, String parentIdentifier) {
        ContentValues contentValues = new ContentValues();
        if (parentIdentifier != null)
            contentValues.put("parentIdentifier", parentIdentifier);

        for (Attribute attribute : attributes) {
            String key = attribute.getName();
            if (values.containsKey(key)) {
                Object value = values.get(key);// attribute has type definition
                putNativeValue(contentValues, value, attribute);
            }
        }

        String identifier = UUID.randomUUID().toString();
        contentValues.put("identifier",identifier);
        DataObjectState state = DataObjectState.PENDING_CREATE;
        contentValues.put("state", state.toString());

        source.getDatabaseHelper().insertRow(name, contentValues);


        if ( relationships!=null ) {
            for (Relationship relationship : relationships) {
                String entity = relationship.getEntity();
                Object relation = values.get(relationship.getName());
                if ( relation instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> relationshipValues = (Map<String, Object>) relation;
                    source.createObject(relationshipValues,identifier);
                }
            }
        }

        return new DataObject(source,attributeMap,relationshipMap, contentValues, name, identifier,
                DataObjectState.PENDING_CREATE);
    }

    /**
     * A value that matches neither accepted type is dropped without error: a FLOAT attribute given
     * Integer 3 stores nothing, while "3.5" stores 3.5. Text that doesn't parse throws
     * NumberFormatException. Every other attribute type is stored as the value's text.
     */
    private static void putNativeValue(ContentValues contentValues, Object value, Attribute attribute) {
        switch ( attribute.getType() ) {
            case FLOAT:
                if (value instanceof String)
                    contentValues.put(attribute.getName(), Double.parseDouble((String) value));
                else if (value instanceof Double)
                    contentValues.put(attribute.getName(), (Double) value);
                break;
            case INTEGER:
                if (value instanceof String)
                    contentValues.put(attribute.getName(), Long.parseLong((String) value));
                else if (value instanceof Integer)
                    contentValues.put(attribute.getName(), new Long((Integer) value));
                else if (value instanceof Long)
                    contentValues.put(attribute.getName(), (Long) value);
                break;
            default:
                contentValues.put(attribute.getName(), value.toString());
                break;
        }

    }

    /**
     * FLOAT and INTEGER columns use typed getters and then continue past the string fallback
     * below. The state column's text must match a DataObjectState constant name. Without that
     * column the state is UNDEFINED.
     */
    public DataObject buildObject(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        for ( Attribute attribute : attributes ) {
            String attributeName = attribute.getName();

            int index = cursor.getColumnIndex(attributeName);
            switch (attribute.getType()) {
                case FLOAT:
                    contentValues.put(attributeName, cursor.getDouble(index));
                    continue;
                case INTEGER:
                    contentValues.put(attributeName, cursor.getLong(index));
                    continue;
            }
            contentValues.put(attributeName, cursor.getString(index));
        }
        DataObjectState state;
        int index = cursor.getColumnIndex("state");
        if ( index!=-1 ) {
            state = DataObjectState.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        } else {
            state = DataObjectState.UNDEFINED;
        }
        // The identifier comes from the identifier column, else from _id, else it stays null and
        // an error is logged.
        index = cursor.getColumnIndex("identifier");
        String identifier = null;
        if ( index!=-1 ) {
            identifier = cursor.getString(index);
        } else {
            index = cursor.getColumnIndex("_id");
            if ( index!=-1 )
                identifier = cursor.getString(index);
            else
                Log.e(TAG, "No way to identify: "+name);

        }
        return new DataObject(source,attributeMap,relationshipMap, contentValues,
                name, identifier, state);
    }

    public Set<Relationship> getRelationships() {
        return relationships;
    }

    public Set<Attribute> getAttributes() {
        return attributes;
    }

}
