/*
 * Builds and migrates an SQLite schema from JSON entity configurations, and offers simple row
 * inserts and deletes. createEntity and updateEntity turn an entity's attributes into a table and
 * give each relationship its own table, and updateModel runs a full refresh from a ModelProvider.
 * Every table gets an autoincrement _id plus text columns from one of two default sets:
 * identifier, doc_lastmodified and state for entities, or parentIdentifier for relationships. An
 * existing table is migrated by copying its matching columns through a temporary table, so rows
 * survive a schema change and changed columns are left null.
 */
package se.lanteno.dynapp.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	
	private static final String NAME = "dataObjects.db";
	private static final int VERSION = 1;
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	/**
	 * Only holds _id, which createTableSQL writes itself; EntityManager uses the set to copy a
	 * JSON _id into rows.
	 */
	private final Set<String> defaultAttributes = new HashSet<String>();
	/**
	 * The entity set here and the relationship set below are chosen by the relationship flag in
	 * createTableSQL and updateTable.
	 */
	private final Set<String> defaultEntityAttributes = new HashSet<String>();
	private final Set<String> defaultRelationshipAttributes = new HashSet<String>(); 
	

	public DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
		this.defaultAttributes.add(Key.ID);
		this.defaultEntityAttributes.add(Key.IDENTIFIER);
		this.defaultEntityAttributes.add(Key.DOC_LAST_MODIFIED);
		this.defaultEntityAttributes.add(Key.STATE);
		this.defaultRelationshipAttributes.add(Key.PARENT_IDENTIFIER);
	}

	/**
	 * Nothing is created here: tables come from the JSON model at run time, so a fresh database
	 * has no entity tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "On create");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, 
			int newVersion) {
		Log.d(TAG, 
				"onUpgrade old: " + oldVersion + 
				" new: " + newVersion);
	}

	/**
	 * A malformed relationship entry is logged and skipped so the others still get tables, but a
	 * missing attributes array on the entity itself throws. Relationships nested inside a
	 * relationship entity are not created here.
	 */
	public void createEntity(String entity, JSONObject configuration) 
			throws JSONException {
		JSONArray attributes = configuration.getJSONArray(
				Key.ATTRIBUTES);
		createTable(entity, attributes);
		// Create one table per relationship
		JSONArray relationships = 
				configuration.optJSONArray(Key.RELATIONSHIPS);
		if (relationships != null) {
			for (int i = 0; i < relationships.length(); i++) {
				try {
					JSONObject relationship = relationships.
							getJSONObject(i).getJSONObject(Key.ENTITY);
					String tableName = relationship.getString(
							Key.NAME);
					createTable(tableName,relationship.getJSONArray(
							Key.ATTRIBUTES),true);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse relationship"  + 
							relationships.opt(i), e);
				}
			}
		}
	}
	
	protected void createTable(String tableName, JSONArray attributes) 
			throws JSONException {
		createTable(tableName, attributes, false, false);
	}
	
	protected void createTable(String tableName, JSONArray attributes, boolean relationship)
			throws JSONException {
		createTable(tableName, attributes, relationship, false);
	}
	
	/**
	 * Runs the statement at once with no existence check, so an existing name makes SQLite throw;
	 * updateTable handles existing tables.
	 */
	public void createTable(String tableName, JSONArray attributes,
			boolean relationship, boolean temporary) 
					throws JSONException {
		String createTableSQL = createTableSQL(tableName, attributes, relationship, temporary);
		Log.d(TAG, "Executing: "+ createTableSQL);
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(createTableSQL);
	}
	
	/**
	 * Example for entity person with [{name:age,type:integer}]: CREATE TABLE "person" (_id INTEGER
	 * PRIMARY KEY autoincrement, the three default TEXT columns in set order, "age" INTEGER);
	 */
	private String createTableSQL(String tableName, JSONArray attributes,
			boolean relationship, boolean temporary)  
					throws JSONException {
		StringBuilder builder = new StringBuilder();
		if (temporary) {
			builder.append("CREATE TEMPORARY TABLE ");
		} else {
			builder.append("CREATE TABLE ");
		}
		builder.append(quoteIdentifier(tableName) + " (");
		builder.append("_id INTEGER PRIMARY KEY autoincrement,");
		Set<String> defaultAttributeSet = relationship ? 
				this.defaultRelationshipAttributes : this.defaultEntityAttributes; 
		for (String defaultAttribute : defaultAttributeSet) {
			builder.append(defaultAttribute +  " TEXT,");			
		}
		for (int i = 0; i < attributes.length(); i++) {			
			JSONObject attribute = attributes.getJSONObject(i);
			String name = attribute.getString(Key.NAME);
			String type = attribute.getString(Key.TYPE);
			builder.append(quoteIdentifier(name) + " " + resolveDataType(type));
			if (i == attributes.length() - 1) {
				builder.append(")");
			} else {
				builder.append(",");
			}
		}
		builder.append(";");
		return builder.toString();
	}
	
	/**
	 * Doubles any embedded quote, so my"tbl becomes "my""tbl", and names with spaces or keywords
	 * stay valid identifiers.
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Anything besides integer, boolean and float, including null, gives TEXT; updateTable
	 * compares this result with the declared types read back from the table.
	 */
	public static String resolveDataType(String type) {
		String dataType = "TEXT";
		if ("integer".equals(type) || "boolean".equals(type)) {
			dataType = "INTEGER";
		} else if ("float".equals(type)) {
			dataType = "REAL";
		}
		return dataType;
	}

	/**
	 * Columns kept are _id, the default set for the table kind, and each attribute whose name
	 * already exists with the same declared type. For example, age stored as TEXT but now
	 * configured as integer resolves to INTEGER, so it is not copied and ends up null.
	 */
	public void updateTable(String tableName, JSONArray attributes,
			boolean relationship) 
					throws JSONException {
		if (!tableExists(tableName)) {
			createTable(tableName, attributes, relationship);
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			Map<String, String> currentAttributes = getCurrentAttributes(tableName);
			Set<String> migrateAttributes = new HashSet<String>(relationship ? this.defaultRelationshipAttributes : this.defaultEntityAttributes);
			migrateAttributes.add(Key.ID);
			for (int i = 0; i < attributes.length(); i++) {
				try {
					JSONObject attribute = attributes.getJSONObject(i);
					String name = attribute.getString(Key.NAME);
					String type = resolveDataType(attribute.getString(Key.TYPE));
					if (currentAttributes.containsKey(name) 
							&& currentAttributes.get(name).equals(type)) {
						migrateAttributes.add(name);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse attribute", e);
				}
			}
			
			// The copy goes through a table because SQLite cannot change a column's type in place;
			// a temporary table sits in the temp schema, so listTables never reports it.
			String tempTableName = "_temp_" + tableName;
			// If any of the six statements fails, endTransaction without setTransactionSuccessful
			// rolls back, leaving the old table and its data as they were.
			db.beginTransaction();
			try {
			// Create temp table
			db.execSQL(createTableSQL(tempTableName, attributes,
					relationship, true));
			// Copy old data in temp table
			db.execSQL(getInsertSQL(tableName, tempTableName, migrateAttributes));					
			// Drop old table
			db.execSQL("DROP TABLE " + quoteIdentifier(tableName) + ";");
			// Create new table
			db.execSQL(createTableSQL(tableName, attributes, relationship, false));
			// Copy old data to new table
			db.execSQL(getInsertSQL(tempTableName, tableName, migrateAttributes));				
			// Drop temp table, so that the next migration can create it again
			db.execSQL("DROP TABLE " + quoteIdentifier(tempTableName) + ";");
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			}
		}
	}

	/**
	 * The same column list is used on both sides, so the order matches even though the set has
	 * none. Example: INSERT INTO "dst" ("_id","qty") SELECT "_id","qty" FROM "src"; every column
	 * must exist in both tables.
	 */
	private String getInsertSQL(String sourceTableName, String destinationTableName,
			Set<String> attributes) {
		StringBuilder insert = new StringBuilder();
		insert.append("INSERT INTO " + 
				quoteIdentifier(destinationTableName) + " ");
		
		StringBuilder fields = new StringBuilder();
		for (Iterator<String> iter = attributes.iterator(); iter.hasNext();) {
			fields.append(quoteIdentifier(iter.next()));
			if (iter.hasNext()) {
				fields.append(",");
			}
		}
		insert.append("(" + fields.toString() + ") SELECT ");
		insert.append(fields.toString());
		insert.append(" FROM " + quoteIdentifier(sourceTableName) + ";");
		return insert.toString();
	}

	private Map<String, String> getCurrentAttributes(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Map<String,String> attributes = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
		if (cursor.moveToFirst()) {
			do {
				attributes.put(
						cursor.getString(cursor.getColumnIndex(Key.NAME)),
						cursor.getString(cursor.getColumnIndex(Key.TYPE)));
			} while (cursor.moveToNext());			
		}
		cursor.close();
		return attributes;
	}

	/**
	 * Recursing with isRelationship set reaches relationships at any depth; unlike createEntity, a
	 * malformed entry throws and stops the rest.
	 */
	public void updateEntity(String entity, 
			JSONObject configuration, boolean isRelationship) throws JSONException {
		JSONArray attributes = configuration.getJSONArray(Key.ATTRIBUTES);
		updateTable(entity, attributes, isRelationship);
		JSONArray relationships = configuration.optJSONArray(Key.RELATIONSHIPS);
		if (relationships != null) {
			for (int i = 0; i < relationships.length(); i++) {
				JSONObject relationship = relationships.getJSONObject(i).
						getJSONObject(Key.ENTITY);
				String name = relationship.getString(Key.NAME);
				updateEntity(name, relationship, true);
			}
		}
	}

	/**
	 * Relationship tables are reached through updateEntity's recursion rather than this loop.
	 */
	public void updateModel(ModelProvider provider) throws JSONException {
		// Update database with the new schema
		dropTables(provider.tablesToDrop()); // Drop orphaned tables
		provider.storeCurrentTables(provider.entityNamesIncludingRelationships()); // Make current
		Set<String> entities = provider.entityNames();
		for (String entity : entities) {
			updateEntity(entity, provider.getConfiguration(entity), false);
		}
	}
	
	protected boolean tableExists(String entityName) {
		List<String> tables = listTables(this.getReadableDatabase());
		return tables.contains(entityName);
	}
	
	/**
	 * Names come back alphabetically, including SQLite's own sqlite_sequence once an autoincrement
	 * table exists; an empty database yields an empty list.
	 */
	protected static List<String> listTables(SQLiteDatabase db) {
		List<String> tableList = new ArrayList<String>();
		String sqlGetAllTables = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
		Cursor cursor = db.rawQuery(sqlGetAllTables, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			do {
				tableList.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}		
		cursor.close();
		return tableList;
	}

	/**
	 * Each name must be an existing table, or SQLite throws and the remaining names are not
	 * dropped.
	 */
	private void dropTables(Set<String> tables) {
		for (String table : tables) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DROP TABLE " + quoteIdentifier(table) + ";");
		}	
	}
	
	public long insertRow(String entity, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();		
		return db.insert(entity, null, values);
	}
	
	/**
	 * The parent value is bound as an argument; returns the number of rows removed.
	 */
	public int deleteChildren(String entity, String parentIdentifier) {		
		String whereClause = "parentIdentifier = ?";
		String[] whereArgs = {parentIdentifier};
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(quoteIdentifier(entity), 
				whereClause, whereArgs);
	}
	
	public int delete(String identifier, String name) {
		String[] whereArgs = {identifier};
		String whereClause = "identifier = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(quoteIdentifier(name),
				whereClause,whereArgs);
	}
	
	/**
	 * These getters return the sets themselves, not copies.
	 */
	public Set<String> getDefaultAttributes() {
		return this.defaultAttributes;
	}
	
	public Set<String> getDefaultEntityAttributes() {
		return this.defaultEntityAttributes;
	}
	
	public Set<String> getDefaultRelationshipAttributes() {
		return this.defaultRelationshipAttributes;
	}
}
