/*
 * Reads and writes one entity's table and fills it from the backend. getObjects and getObject
 * query through the shared DatabaseHelper, and refreshObjects downloads the entity's JSON, which
 * insertOrUpdateEntities streams with Jackson. Each element of the objects array replaces any row
 * with the same identifier. Its relationship arrays go to the related entity's EntityManager,
 * which replaces that parent's child rows and recurses deeper. One download is written in a single
 * transaction.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.StreamFetcher;

public class EntityManager {

	private static final String TAG = EntityManager.class.getSimpleName();
	private final DataObjectSource source;
	private final String name;
	private final String singularDescription;
	private final String pluralDescription;
	private final ObjectBuilder builder;

	public EntityManager(DataObjectSource source,String name, JSONObject configuration,
			String singularDescription, String pluralDescription) 
					throws JSONException{
		this.source = source;
		this.name = name;
		this.singularDescription = singularDescription;
		this.pluralDescription = pluralDescription;
		this.builder = new ObjectBuilder(source, name, 
				configuration);
		Log.d(TAG, "Created entity manager for " + name);
	}
	
	public ObjectCursorWrapper getObjects() throws IOException, JSONException {	
		return getObjects(null, null, null, null);
	}
	
	/**
	 * Null arguments mean no filter, default order and no limit; the open cursor is handed to
	 * ObjectCursorWrapper, not closed here.
	 */
	public ObjectCursorWrapper getObjects(
			String whereClause, String[] whereArgs, String orderBy, String limit) 
			throws IOException, JSONException {		
		SQLiteDatabase db = this.source.getDatabaseHelper().getReadableDatabase();
		Cursor cursor =	db.query(quoteIdentifier(this.name),
				null, whereClause, whereArgs, null, null, orderBy, limit);			
		return new ObjectCursorWrapper(this.source, this.name,cursor);
	}
	
	/**
	 * inputStream stays null if fetch throws before a stream exists; the finally block closes both
	 * either way.
	 */
	public void refreshObjects(Context context) throws IOException {
		AppConfig config = AppConfig.readAppConfig(context);
		StreamFetcher streamFetcher = 
				new StreamFetcher(context, config.getEntityUrl(this.name)); 
		streamFetcher.addHeader(config.getBackendAuth());
		streamFetcher.addHeader(config.getProxyAuth());
		streamFetcher.addHeader(config.getInstallationId());
		InputStream inputStream = null;
		try {
			streamFetcher.fetch(config.getProcessor());
			inputStream = streamFetcher.getInputStream();
			insertOrUpdateEntities(inputStream);
		} finally {
			IO.closeQuietly(inputStream);
			streamFetcher.close();
		}
	}

	/**
	 * Only elements of the top-level objects array are stored. Example:
	 * {"total":2,"objects":[{},{}]} skips total, sets the flag at the objects field, passes
	 * START_ARRAY through the default case, inserts both objects, and clears the flag at
	 * END_ARRAY. readValueAsTree consumes a whole object, so its inner tokens never reach the
	 * loop.
	 */
	protected void insertOrUpdateEntities(InputStream inputStream) 
			throws IOException {		
		SQLiteDatabase db = this.source.getDatabaseHelper().getWritableDatabase();		
		JsonParser parser = null;
		try {			
			// Any exception leaves the transaction unmarked, so every row of the download is
			// rolled back; it is rethrown as an IOException such as "JSONException: ...".
			db.beginTransaction();
			JsonFactory f = new MappingJsonFactory();
			parser = f.createParser(inputStream);
			if (parser.nextToken() != JsonToken.START_OBJECT) {				
				throw new IOException("Expected data to start with an Object");				
			}
			boolean parsingObjects = false;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				if (parsingObjects) {
					JsonToken currentToken = parser.getCurrentToken();
					switch (currentToken) {
					case END_ARRAY:
						parsingObjects = false;
						break;
					case START_OBJECT:					
						TreeNode treeNode = parser.readValueAsTree();
						String node = treeNode.toString();
						// The Jackson tree is serialized and reparsed so the org.json-based insert
						// code can use it.
						JSONObject object = new JSONObject(node);
						insertOrUpdateEntity(object,db);
						break;
					default:
					}
					continue;
				} else if (parsingObjects &&
						parser.getCurrentToken().equals(JsonToken.END_ARRAY)){
					Log.d(TAG, "Finished parsing " + this.name);
					break;
				}
				if ("objects".equals(parser.getCurrentName())) {
					parsingObjects = true;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Could not insert entities into " + this.name, e);
			throw new IOException(e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			db.endTransaction();
			if (parser != null) {
				parser.close();
			}
		}
	}
	
	/**
	 * Repeating this with the same array leaves one set of rows, and an empty array just clears
	 * the parent's children.
	 */
	protected void insertOrUpdateRelationships(SQLiteDatabase db, JSONArray children, 
			String parentIdentifier) throws JSONException {	
		// delete existing relationships and replace 
		this.source.getDatabaseHelper().deleteChildren(this.name,parentIdentifier);
		for (int i = 0; i < children.length(); i++) {
			// After deletion we have no identifier for the child so insert
			insertRelationship(db,children.getJSONObject(i),parentIdentifier);
		}		
	}
	
	/**
	 * The passed parentIdentifier overwrites any copied from the JSON. Nested children are keyed
	 * by this row's new id in decimal, e.g. 17 becomes "17".
	 */
	protected void insertRelationship(SQLiteDatabase db, JSONObject entity, 
			String parentIdentifier) {
		ContentValues values = new ContentValues();
		// Add native values
		putDefaultValues(entity, values);
		// Special treatment for relationships, add parent identifier
		Set<String> defaultValues = this.source.getDatabaseHelper().getDefaultRelationshipAttributes();
		for (Iterator<String> iter = defaultValues.iterator(); iter.hasNext();) {
			String defaultValue = iter.next();
			if (entity.has(defaultValue)) {
				values.put(defaultValue, entity.optString(defaultValue));
			}
		}
		values.put(Key.PARENT_IDENTIFIER, parentIdentifier);
		long id = db.insert(quoteIdentifier(this.name), null, values);
		if (this.builder.getRelationships() != null) {
			for (Relationship relationship : this.builder.getRelationships()) {
				if (entity.has(relationship.getName())) {
					try {
						EntityManager relationshipManager = this.source.getEntityManager(relationship.getEntity());
						relationshipManager.insertOrUpdateRelationships(
								db, entity.getJSONArray(relationship.getName()), "" + id);
					} catch (JSONException e) {
						Log.e(TAG, "No identifier for object: " + entity, e);
					}					
				}
			}
		}
	}

	/**
	 * Opens and closes its own database, unlike the overload used by the bulk load, which writes
	 * inside the caller's transaction.
	 */
	protected void insertOrUpdateEntity(JSONObject entity) throws JSONException {
		SQLiteDatabase db = this.source.getDatabaseHelper().getWritableDatabase();
		insertOrUpdateEntity(entity, db);
		db.close();
	}

	/**
	 * A row with the same identifier is deleted first, then the new one is inserted with state
	 * forced to SYNCHRONIZED. An object without identifier is inserted anew each time, and its
	 * relationship arrays are skipped because getString throws and is logged.
	 */
	protected void insertOrUpdateEntity(JSONObject entity, SQLiteDatabase db) 
			throws JSONException {
		// TODO bulk insert
		ContentValues values = new ContentValues();
		
		// Add all values found in the entity
		putDefaultValues(entity, values);
		
		// Add the default values found in database helper
		Set<String> defaultValues = this.source.getDatabaseHelper().getDefaultEntityAttributes();
		for (Iterator<String> iter = defaultValues.iterator(); iter.hasNext();) {
			String defaultValue = iter.next();
			if (entity.has(defaultValue)) {
				values.put(defaultValue, entity.optString(defaultValue));
			}
		}
		// Set state to synchronized (overwrite values)
		values.put(Key.STATE, DataObjectState.SYNCHRONIZED.toString());		
		if (entity.has(Key.IDENTIFIER)) {
			// delete existing object if it exist
			String identifier = entity.getString(Key.IDENTIFIER);			
			this.source.getDatabaseHelper().delete(identifier, this.name);
		}
		db.insert(quoteIdentifier(this.name), null, values);
		// insert relationships
		if (this.builder.getRelationships() != null) {
			for (Relationship relationship : this.builder.getRelationships()) {
				if (entity.has(relationship.getName())) {
					try {
						EntityManager relationshipManager = this.source.getEntityManager(relationship.getEntity());
						relationshipManager.insertOrUpdateRelationships(
								db, entity.getJSONArray(relationship.getName()), entity.getString(Key.IDENTIFIER));
					} catch (JSONException e) {
						Log.e(TAG, "No identifier for object: " + entity, e);
					}					
				}
			}
		}
	}

	/**
	 * Keys missing from the JSON are not put, so their columns stay null.
	 */
	private void putDefaultValues(JSONObject entity, ContentValues values) {
		// Add attributes
		for (Iterator<Attribute> iter = this.builder.getAttributes().iterator(); iter.hasNext();) {
			Attribute attribute = iter.next();
			if (entity.has(attribute.getName())) {
				putNativeValue(values, entity, attribute);
			}
		}		
		
		Set<String> defaultValues = this.source.getDatabaseHelper().getDefaultAttributes();
		for (Iterator<String> iter = defaultValues.iterator(); iter.hasNext();) {
			String defaultValue = iter.next();
			if (entity.has(defaultValue)) {
				values.put(defaultValue, entity.optString(defaultValue));
			}
		}
	}
	
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * optDouble and optLong also parse numeric strings, so "42" stores 42, and a value that cannot
	 * be converted becomes NaN or 0.
	 */
	private static void putNativeValue(ContentValues target, JSONObject entity,
			Attribute attribute) {
		switch (attribute.getType()) {
		case FLOAT:
			target.put(attribute.getName(), entity.optDouble(attribute.getName()));
			break;
		case INTEGER:
			target.put(attribute.getName(), entity.optLong(attribute.getName()));
			break;
		// TODO escape text?
		default:
			target.put(attribute.getName(), entity.optString(attribute.getName()));
			break;
		}		
	}
		
	/**
	 * Returns the first matching row built by ObjectBuilder, or null when none matches.
	 */
	public DataObject getObject(String identifier) {
		SQLiteDatabase db = this.source.getDatabaseHelper().getReadableDatabase();
		String[] whereArgs = {identifier};
		String whereClause = "identifier = ?";
		Cursor cursor =	db.query(quoteIdentifier(name), null, whereClause, whereArgs, null, null, null);				
		DataObject object = null;
		if (cursor.moveToFirst()) {
			object = this.builder.buildObject(cursor);
		}
		cursor.close();
		return object;
	}
	
	public void createObject(Map<String,Object> values, String parentIdentifier) {
		// TODO store locally
		DataObject object = this.builder.createObject(values, parentIdentifier);
		Log.d(TAG, "create Object " + object.getName());
		if (true) {
			throw new RuntimeException("Not supported");
		}
	}
	

	public void updateObject(DataObject dataObject) {
		throw new RuntimeException("Not supported");
	}

	public void removeObject(DataObject dataObject) {		
		throw new RuntimeException("Not supported");
	}

	public String getSingularDescription() {
		return this.singularDescription;
	}

	public String getPluralDescription() {
		return this.pluralDescription;
	}

	public String getName() {
		return this.name;
	}
	
}
