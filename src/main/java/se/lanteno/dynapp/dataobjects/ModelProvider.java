/*
 * Loads the app's data model from JSON assets and keeps track of the tables the database was last
 * built with. The constructor reads the model through getModel, which follows root.json to the
 * model asset it names. It then fills configMap with each entity's configuration and with every
 * nested relationship entity under its own name, and getConfiguration answers from that map.
 * entityNames reads the model again on each call. storeCurrentTables and readCurrentTables keep a
 * table set in shared preferences, so tablesToDrop can compare it with the current model.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;

public class ModelProvider {

    /**
     * Used both as the shared-preferences file name and as the key of the one entry stored in it.
     */
    public final static String CURRENT_TABLES = "currentTables";

    public final static String MODEL = "model";
    protected final static String ENTITIES = "entities";
    protected final static String ENTITY_NAME = "name";
    protected final static String ENTITY_CONFIG = "configuration";
    protected final static String RELATIONS = "relationships";

    private final static String TAG = ModelProvider.class.getSimpleName();

    /**
     * Maps an entity name to its configuration and is filled once by mapModel. When two entries
     * share a name, the later put replaces the earlier one.
     */
    private Map<String, JSONObject> configMap = null;

    /**
     * Each entity entry needs a name and a configuration asset name. Its relationships are mapped
     * before the entity itself is put, so if a relationship entity shares the entity's name, the
     * top-level configuration is the one kept.
     */
    private void mapModel() throws JSONException, IOException {
        configMap = new HashMap<>();
        JSONArray entities = getModel().getJSONArray(ENTITIES);
        for (int idx = 0; idx < entities.length(); idx++) {
            JSONObject entity = entities.getJSONObject(idx);
            String name = entity.getString(ENTITY_NAME);
            String configurationFile = entity.getString(ENTITY_CONFIG);
            JSONObject config = getAssetJsonObject(configurationFile);
            if(config.has(RELATIONS)) {
                JSONArray relations = config.getJSONArray(RELATIONS);
                addRelationshipsToMap(relations);
            }
            configMap.put(name, config);
        }
    }

    /**
     * Each relation element holds an entity object with a name, and that object is stored as its
     * configuration. Its own relationships array is walked recursively, so a chain A→B→C maps both
     * B and C.
     */
    private void addRelationshipsToMap(JSONArray relations) throws JSONException {
        for(int idx=0; idx< relations.length(); idx++) {
            final JSONObject relation = relations.getJSONObject(idx).getJSONObject(Relationship.ENTITY);
            final String rName = relation.getString(ENTITY_NAME);
            configMap.put(rName, relation);
            if(relation.has(RELATIONS))
                addRelationshipsToMap(relation.getJSONArray(RELATIONS));
        }
    }

    private final DataProvider provider;
    private final Context context;

    public ModelProvider(final Context context, final DataProvider provider) throws IOException, JSONException {
        this.context = context;
        this.provider = provider;
        mapModel();
    }

    /**
     * Both assets are read again on every call. Any failure, including root.json being unavailable
     * or lacking a model key, is swallowed and gives null.
     */
    public JSONObject getModel() {
        JSONObject root, model = null;
        try {
            root = getAssetJsonObject("root.json");
            if(root!=null)
                model = getAssetJsonObject(root.getString(MODEL));
        } catch (Exception ex) {
        }
        return model;
    }

    public Set<String> entityNames() {
        return entityNames(false);
    }

    public Set<String> entityNamesIncludingRelationships() {
        return entityNames(true);
    }

    /**
     * Returns null when the model is missing, has no entities array or fails to parse, and a set
     * otherwise. With the flag set, relationship entity names at every depth are added from the
     * configurations mapped at construction, and the set drops repeats.
     */
    public Set<String> entityNames(boolean recursiveRelationships) {
        Set<String> result = null;
        JSONObject model = getModel();
        if (model != null && model.has(ENTITIES)) {
            try {
                JSONArray entities = model.getJSONArray(ENTITIES);
                result = new HashSet<>();
                for (int idx = 0; idx < entities.length(); idx++) {
                    JSONObject entity = entities.getJSONObject(idx);
                    result.add(entity.getString(ENTITY_NAME));
                    if ( recursiveRelationships ) {
                        JSONObject config = getConfiguration(entity.getString(ENTITY_NAME));
                        JSONArray relations = config.optJSONArray(RELATIONS);
                        if ( relations != null && relations.length() > 0) {
                            result.addAll(listRelationsEntities(config));
                        }
                    }
                }
            } catch (JSONException jex) {
                Log.e(TAG, "Could not parse model", jex);
                result = null;
            }
        }
        return result;
    }

    /**
     * Walks the relationships depth first, adding each relation's entity name before the names
     * beneath it, so the list can repeat names.
     */
    private List<String> listRelationsEntities(JSONObject config) throws JSONException {
        List<String> result = new ArrayList<>();
        JSONArray relations = config.optJSONArray(RELATIONS);
        if( relations!=null && relations.length()>0 ) {
            for(int idx_rel=0; idx_rel<relations.length(); idx_rel++) {
                final JSONObject relation = relations.getJSONObject(idx_rel).getJSONObject(Relationship.ENTITY);
                result.add(relation.getString(ENTITY_NAME));
                result.addAll(listRelationsEntities(relation));
            }
        }
        return result;
    }

    public JSONObject getConfiguration(String entity) {
        return configMap.get(entity);
    }

    /**
     * Returns null when the provider reports the asset unavailable. Lines are joined without
     * separators, which still parses, because valid JSON never needs a line break to separate
     * tokens.
     */
    private JSONObject getAssetJsonObject(String asset) throws IOException, JSONException {
        JSONObject jsonObject = null;
        if (provider.available(asset)) {

            InputStream is = provider.getInputStream(asset);

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            streamReader.close();

            jsonObject = new JSONObject(responseStrBuilder.toString());
        }
        return jsonObject;
    }

    /**
     * A null set is stored as an empty JSON array. commit writes synchronously, so a following
     * readCurrentTables sees the new list.
     */
    public void storeCurrentTables(Set<String> tables) {
        if ( tables==null )
            tables = new HashSet<>();

        SharedPreferences preferences = context.getSharedPreferences(CURRENT_TABLES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        JSONArray tableList = new JSONArray(tables);
        editor.putString(CURRENT_TABLES, tableList.toString());
        editor.commit();
    }

    /**
     * A missing, empty or unparsable entry gives an empty set, never null.
     */
    public Set<String> readCurrentTables() {
        SharedPreferences preferences = context.getSharedPreferences(CURRENT_TABLES, Context.MODE_PRIVATE);
        String tableList = preferences.getString(CURRENT_TABLES, null);

        Set<String> result = new HashSet<>();
        if (tableList != null && tableList.length() > 0)
            try {
                JSONArray arr = new JSONArray(tableList);
                for (int idx = 0; idx < arr.length(); idx++)
                    result.add(arr.getString(idx));
            } catch (JSONException jex) {
                Log.e(TAG, "Could not parse current tables", jex);
                result = new HashSet<>();
            }
        return result;
    }

    /**
     * Returns the stored tables minus the current entity and relationship names: stored {a,b,c}
     * and current {a,c,d} give {b}. If the model can't be read, currentTables is null and every
     * stored table is returned.
     */
    public Set<String> tablesToDrop() {
        // read tables from current model
        Set<String> currentTables = entityNamesIncludingRelationships();
        // read tables in currently created database
        Set<String> storedTables = readCurrentTables();
        // get difference - tables not in currentTables
        Set<String> unmanagedTables = new HashSet<>(storedTables);
        if ( currentTables!=null )
            unmanagedTables.removeAll(currentTables);
        // return difference set
        return unmanagedTables;
    }
}
