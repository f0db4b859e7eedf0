/*
 * Holds the loaded data model and routes object queries to one EntityManager per entity.
 * Construction registers the source for group changes with DataProvider, opens the DatabaseHelper
 * and loads the model, and each onGroupChanged call reloads it the same way. update brings the
 * database in line with the model and then rebuilds two maps. One holds the top-level entities
 * from the model's entities array, the other the entities reached through relationships. Queries
 * look in the top-level map first and then in the relationship map, and return null when an entity
 * is unknown or loading fails.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

/**
 * Represent a source of {@link DataObject DataObjects}
 */
public class DataObjectSource implements OnGroupChanged {

	private static final String TAG = DataObjectSource.class.getSimpleName();
	
	/**
	 * Guards creation of the shared instance so that concurrent first calls build only one.
	 */
	private static final Object SOURCE_LOCK = new Object();
	private static DataObjectSource instance = null;
	
	private final DatabaseHelper databaseHelper;

	private final Context context;
	
	/**
	 * Passes the application context to the shared instance, so it holds no activity's context.
	 */
	public static DataObjectSource getInstance(Context context) {
		
		synchronized (SOURCE_LOCK) {
			if(instance == null) {
				instance = new DataObjectSource(context.getApplicationContext());
			}
			return instance;
		}
	}

	public DataObjectSource(Context context) {
		this.context = context;

		// Registered under TAG; close removes the same key, so every instance that is no longer
		// used should be closed.
		DataProvider.register(context, this, TAG);

		this.databaseHelper = new DatabaseHelper(context);
		try {
			DataProvider dataProvider = new DataProvider(context, TAG);
			ModelProvider modelProvider = new ModelProvider(context, dataProvider);
			update(dataProvider , modelProvider);
		} catch (Exception e1) {
			// A load failure is only logged. The manager maps stay empty until a later
			// onGroupChanged call succeeds.
			Log.e(TAG, "Could load data model", e1);
		}
	}
	
	public void close() {
		DataProvider.remove(this.context, TAG);
		this.databaseHelper.close();
	}

	/**
	 * Top-level entity managers keyed by entity name; the map is empty until a model load
	 * succeeds.
	 */
	private Map<String, EntityManager> entityManagers = new HashMap<String, EntityManager>();
	/**
	 * Managers for entities reached through relationships; their rows are queried by a
	 * parentIdentifier column.
	 */
	private Map<String, EntityManager> relationshipManagers = new HashMap<String, EntityManager>();
	private ModelProvider modelProvider;
	private DataProvider dataProvider;

	protected void update(DataProvider dataProvider, ModelProvider modelProvider) throws JSONException, IOException {
		
		this.dataProvider = dataProvider;
		this.modelProvider = modelProvider;
		
		// The database is updated from the model before the managers that query it are rebuilt.
		this.databaseHelper.updateModel(modelProvider);
		
		JSONArray entities = modelProvider.getModel().getJSONArray("entities");
		
		// Fresh maps are built on each load, so entities removed from the model disappear from
		// both maps.
		this.entityManagers = new HashMap<String, EntityManager>();
		this.relationshipManagers = new HashMap<String, EntityManager>();
		
		for(int i = 0; i < entities.length(); i++) {
			JSONObject entity = entities.getJSONObject(i);
			String name = entity.getString("name");
			String singularDescription = entity.optString("singular_description", null);
			String pluralDescription = entity.optString("plural_description", null);
			
			// Descriptions come from the model's entity list; related entities are built without
			// any.
			addEntityManager(name, singularDescription, pluralDescription, this.entityManagers);
		}
	}
	
	/**
	 * Builds a manager for the entity, then recursively one for each related entity. Related
	 * entities go into relationshipManagers, and a name already there is not built again, so
	 * entities that refer to each other end the recursion.
	 */
	private void addEntityManager(String entityName, String singularDescription, 
								  String pluralDescription, Map<String, EntityManager> managers) 
									throws JSONException {
		
		JSONObject entityConfig = modelProvider.getConfiguration(entityName);
		
		EntityManager entityManager = new EntityManager(this, entityName, entityConfig, 
				singularDescription, pluralDescription);
		
		managers.put(entityName, entityManager);
		
		if(entityConfig.has("relationships")) {
			JSONArray relationshipsJson = entityConfig.getJSONArray("relationships");
			
			for (int i = 0; i < relationshipsJson.length(); i++) {
				JSONObject relationshipJson = relationshipsJson.getJSONObject(i);
				JSONObject relationshipEntityJson = relationshipJson.getJSONObject("entity");
				
				String relationshipEntityName = relationshipEntityJson.getString("name");
				
				// Only relationshipManagers is checked, so a name that is already a top-level
				// entity still gets a second manager in this map.
				if (!relationshipManagers.containsKey(relationshipEntityName)) {
					addEntityManager(relationshipEntityName, null, null, relationshipManagers);
				}
			}
			
		}
	}
	
	@Override
	public void onGroupChanged(String group) {
		
		try {
			
			// A new DataProvider and ModelProvider are built for each change, and the group
			// argument itself is not read.
			DataProvider dataProvider = new DataProvider(this.context, TAG);
			ModelProvider modelProvider = new ModelProvider(this.context, dataProvider);
			update(dataProvider , modelProvider);
		} catch (Exception e) {
			Log.e(TAG, "Failed to update data model", e);
		}
	}

	public String singularDescription(String entityName) {
		// Null both for unknown entities and for entities known only through relationships.
		return this.entityManagers.containsKey(entityName) ? this.entityManagers.get(entityName).getSingularDescription() : null;
	}
	
	public String pluralDescription(String entityName) {
		return this.entityManagers.containsKey(entityName) ? this.entityManagers.get(entityName).getPluralDescription() : null;
	}
	
	public ObjectCursorWrapper getObjects(String entityName) {
		return getObjects(entityName, null, null);
	}
	
	public ObjectCursorWrapper getObjects(String entityName, String whereClause, String[] whereArgs) {
		return getObjects(entityName, whereClause, whereArgs, null);
	}
	
	public ObjectCursorWrapper getObjects(String entityName, String whereClause, String[] whereArgs, String orderBy) {
		return getObjects(entityName, whereClause, whereArgs, orderBy, null);
	}
	
	/**
	 * Every list overload ends here, and null means no filter, ordering or limit. Any failure
	 * inside the manager is logged and returned as null.
	 */
	public ObjectCursorWrapper getObjects(String entityName, String whereClause, String[] whereArgs, String orderBy, String limit) {
		if(!this.entityManagers.containsKey(entityName)) {
			return null;
		}
		try {
		 return this.entityManagers.get(entityName).getObjects(whereClause, whereArgs, orderBy, limit);
		}
		catch (Exception e) {
			Log.e(TAG, "Could not load objects", e);
			return null;
		}
	}
	
	/**
	 * Top-level entities return all their objects without using parentIdentifier. Related entities
	 * are filtered on the parentIdentifier column, e.g. parent "7" gives "parentIdentifier = ?"
	 * with the argument "7".
	 */
	public ObjectCursorWrapper getObjects(String entityName, String parentIdentifier) {
		
		try {
			if(this.entityManagers.containsKey(entityName)) {
				return this.entityManagers.get(entityName).getObjects();
			} else if(this.relationshipManagers.containsKey(entityName)) {
				String whereClause = "parentIdentifier = ? ";
				String[] whereArgs = new String[1];
				whereArgs[0] = parentIdentifier;
				return this.relationshipManagers.get(entityName).getObjects(whereClause, whereArgs, null, null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load cursor for entity: " + entityName + " owner " + parentIdentifier, e);
		}
		
		return null;
	}
	
	public DataObject getObject(String entityName, String identifier) {
		
		// A name present in both maps resolves to its top-level manager.
		if(this.entityManagers.containsKey(entityName)) {
			return this.entityManagers.get(entityName).getObject(identifier);
		} else if(this.relationshipManagers.containsKey(entityName)) {
			return this.relationshipManagers.get(entityName).getObject(identifier);
		}
		
		return null;
	}
	
	public void refreshObjects(String entityName) throws IOException {
		// Only top-level entities are refreshed; any other name does nothing.
		if(this.entityManagers.containsKey(entityName)) {
			this.entityManagers.get(entityName).refreshObjects(this.context);
		}
	}
	
	public void createObject(Map<String, Object> values, String parentIdentifier) {
		//TODO implement create object
	}
	
	public ModelProvider getModelProvider() {
		return modelProvider;
	}
	
	public DataProvider getDataProvider() {
		return dataProvider;
	}
	
	public DatabaseHelper getDatabaseHelper() {
		return this.databaseHelper;
	}
	
	public Set<String> getEntitySet() {
		return this.entityManagers.keySet();
	}

	protected EntityManager getEntityManager(String entityName) {
		// Prefers the top-level manager and returns null when the name is in neither map.
		return this.entityManagers.containsKey(entityName) ? this.entityManagers.get(entityName) : this.relationshipManagers.get(entityName);
	}
}
