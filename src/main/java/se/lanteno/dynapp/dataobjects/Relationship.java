/*
 * Holds one parsed relationship entry: its own name, the target entity name taken from the nested
 * entity object, and optional attributes and nested relationships keyed by name. Nested entries go
 * through the same constructor, so the depth follows the JSON.
 */
package se.lanteno.dynapp.dataobjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relationship {

    public final static String RELATIONS = "relationships";

    private final String name;
    private final String entity;
    public final static String ENTITY = "entity";

    private final Map<String,Attribute> attributes;
    private final Map<String,Relationship> relationships;


    /**
     * Null input gives null, not an empty set. The class defines no equals, so the set keeps every
     * parsed entry.
     */
    public static Set<Relationship> parse(JSONArray relations) throws JSONException {
        Set<Relationship> relationships = null;
        if( relations!= null ) {
            relationships = new HashSet<>();

            for(int idx=0; idx<relations.length(); idx++) {
                relationships.add(new Relationship(relations.getJSONObject(idx)));
            }
        }
        return relationships;
    }

    public Relationship(JSONObject relationship) throws JSONException {
        this.name = relationship.getString(ModelProvider.ENTITY_NAME);
        JSONObject entity = relationship.getJSONObject(ENTITY);
        this.entity = entity.getString(ModelProvider.ENTITY_NAME);
        // Attributes and nested relationships are read from the relationship entry itself, not
        // from its entity object. A missing key leaves the field null.
        if( relationship.has("attributes")) {
            this.attributes = new HashMap<>();
            Set<Attribute> attributes = Attribute.parse(relationship.getJSONArray("attributes"));
            for ( Attribute attribute :attributes ) {
                this.attributes.put(attribute.getName(),attribute);
            }
        } else {
            this.attributes = null;
        }
        if( relationship.has(RELATIONS)) {
            this.relationships = new HashMap<>();
            Set<Relationship> rels = Relationship.parse(relationship.getJSONArray(RELATIONS));
            for ( Relationship childRelationship : rels ) {
                this.relationships.put(childRelationship.getName(),childRelationship);
            }
        } else {
            relationships = null;
        }
    }

    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }
}
