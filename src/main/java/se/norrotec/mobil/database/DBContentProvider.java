/*
 * A content provider that serves one SQLite database and installs it from the app's assets the
 * first time it runs. onCreate chooses a locale folder and file name in findDatabase, then builds
 * DatabaseHelper; that order is required because the helper's constructor reads the static
 * DATABASE_NAME and DATABASE_LOCALE. When no database file exists, the helper extracts Images.zip
 * into the cache directory, joins the locale folder's asset files into the database file,
 * recreates the offline statistics table and adds a default favorite list. After that, every
 * query, insert, update, delete and getType call goes through the static UriMatcher, which maps a
 * path segment equal to a table name to a match code. The code selects the table and, for queries,
 * a column map. Writes notify observers through the ContentResolver so that cursors from query can
 * refresh.
 */
package se.norrotec.mobil.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.config.Configuration;
import se.lanteno.dynapp.Bootstrap;

/**
 * Each table name below is also the URI path that selects it. Adding a table means adding a code,
 * an addURI call and a branch in query, update, getType, insert and delete.
 */
public class DBContentProvider extends ContentProvider {

	private static final String TAG = DBContentProvider.class.getName();
	private static final String DEFAULT_DATABASE_NAME = "database.db";
	/**
	 * Both values are null until findDatabase runs in onCreate. DatabaseHelper passes
	 * DATABASE_NAME to SQLiteOpenHelper and copies assets from the DATABASE_LOCALE folder.
	 */
	private static String DATABASE_LOCALE;
	private static String DATABASE_NAME;
	/**
	 * Assigned in onCreate from the authority string resource, so it is null until the provider
	 * has been created.
	 */
	public static String AUTHORITY;

	private static final String CATEGORY_TABLE_NAME = "category";
	private static final String PRODUCT_TABLE_NAME = "product";
	private static final String PRODUCT_SUMMARY_TABLE_NAME = "productsummary";
	private static final String ETAG_TABLE_NAME = "etag";
	private static final String SCHEDULE_TABLE_NAME = "schedule";
	private static final String FAVORITE_TABLE_NAME = "favorite";
	private static final String FAVORITELIST_TABLE_NAME = "favoritelist";
	private static final String HISTORY_TABLE_NAME = "history";
	private static final String OFFLINE_HISTORY_TABLE_NAME = "offlinestatistics";
	private static final String RELATED_PRODUCT_TABLE_NAME = "relatedproduct";

	/**
	 * Codes returned by sUriMatcher.match. An unregistered path gives UriMatcher.NO_MATCH, which
	 * falls into each switch's default and throws IllegalArgumentException.
	 */
	private static final int CATEGORY = 1;
	private static final int ETAG = 2;
	private static final int PRODUCT = 3;
	private static final int SCHEDULE = 4;
	private static final int FAVORITE = 5;
	private static final int FAVORITELIST = 6;
	private static final int HISTORY = 7;
	private static final int PRODUCT_SUMMARY = 8;
	private static final int OFFLINE_HISTORY = 9;
	private static final int RELATED_PRODUCT = 10;

	/**
	 * Identity maps from column name to column name, used by SQLiteQueryBuilder. A null projection
	 * in query selects every column in the table's map.
	 */
	private static HashMap<String, String> categoryProjectionMap;
	private static HashMap<String, String> etagProjectionMap;
	private static HashMap<String, String> productProjectionMap;
	private static HashMap<String, String> productSummaryProjectionMap;
	private static HashMap<String, String> scheduleProjectionMap;
	private static HashMap<String, String> favoriteProjectionMap;
	private static HashMap<String, String> relatedProductProjectionMap;
	private static HashMap<String, String> favoriteListProjectionMap;
	private static HashMap<String, String> historyProjectionMap;
	private static HashMap<String, String> offlineHistoryProjectionMap;

	private DatabaseHelper dbHelper;

	/**
	 * Built in onCreate and static, so all provider methods share one matcher.
	 */
	private static UriMatcher sUriMatcher;

	/**
	 * Opens the prebuilt database as schema version 6 and installs it from assets when the file is
	 * missing.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Static so that the static databaseExists can reach getDatabasePath. It is set each time
		 * a helper is constructed.
		 */
		private static Context context = null;

		public DatabaseHelper(Context context) {
			// If an existing file stores an older version than 6, opening it calls onUpgrade,
			// which deletes the file.
			super(context, DATABASE_NAME, null, 6);
			DatabaseHelper.context = context;

			// Opening an existing file first is what lets a version change trigger reinstallation.
			// For example, with a file at version 5, getWritableDatabase calls onUpgrade(5, 6),
			// the file is deleted, and the second databaseExists check below then finds nothing
			// and installs it again.
			synchronized (this) {
				if (databaseExists()) {
					try {
						getWritableDatabase();
					} catch (SQLiteException e) {
						// A failure while opening is only logged, because the existence check that
						// follows decides whether installation runs.
						Log.i(TAG, "Ignore transaction failure while setting up database.");
					}
				}
				// The order matters. copyDataBaseFromFile has to write the file before
				// createOfflineTable and createDefaultFavoriteList can open it and change its
				// tables.
				if (!databaseExists()) {
					unzipImages();
					copyDataBaseFromFile();
					createOfflineTable();
					createDefaultFavoriteList();
				}
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Assumes database exists and was copied.
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Deleting the file discards every table, including favorites and history, and the
			// constructor then reinstalls from assets. No migration is done.
			context.deleteDatabase(DATABASE_NAME);
		}

		/**
		 * Checks only whether the file exists at getDatabasePath, not whether its contents are
		 * valid.
		 */
		public static boolean databaseExists() {
			File f = context.getDatabasePath(DATABASE_NAME);
			return f.exists();
		}

		/**
		 * Writes every entry of Images.zip into the cache directory under the entry's own name,
		 * reading 1024 bytes at a time. Any IOException ends the extraction and is not reported.
		 */
		private void unzipImages() {
			String FILE_NAME = "Images.zip";
			InputStream is;
			ZipInputStream zis;
			File mCacheDir = context.getCacheDir();
			try {
				is = context.getAssets().open(FILE_NAME);
				zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(mCacheDir, entry.getName());
					byte[] buffer = new byte[1024];
					int length;
					FileOutputStream os = new FileOutputStream(file);
					// On a ZipInputStream, read returns -1 at the end of the current entry. The
					// outer getNextEntry call then moves on to the next entry.
					while ((length = zis.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					os.close();
				}
				zis.close();
			} catch (IOException e) {
			}
		}

		private void copyDataBaseFromFile() {
			// The parent directory of the database path with a trailing slash, so DB_PATH +
			// DATABASE_NAME names the same file as getDatabasePath.
			String DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
			try {
				// Close the current (probably empty) database.
				SQLiteDatabase db = getWritableDatabase();
				// Opening a missing file through the helper creates an empty database, and
				// onCreate adds nothing to it. The handle is closed here so that the file can then
				// be overwritten with the asset bytes.
				db.close();

				// Add new database.
				OutputStream os = new FileOutputStream(DB_PATH + DATABASE_NAME);
				// Every file in the locale's asset folder is appended to the single database file,
				// in the order that list returns them. For a folder "sv" holding files a and b,
				// database.db-sv becomes the bytes of a followed by the bytes of b.
				String[] fileList = context.getAssets().list(DATABASE_LOCALE);
				Log.d(TAG, "Loading database with locale: " + DATABASE_LOCALE);
				for (String fileName : fileList) {
					InputStream is = context.getAssets().open(DATABASE_LOCALE + "/" + fileName);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					is.close();
				}
				os.flush();
				os.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Adds one favoritelist row named FavoriteList.TITLE_DEFAULT_LIST. It runs after the copy,
		 * so the favoritelist table already exists in the installed file.
		 */
		private void createDefaultFavoriteList() {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", FavoriteList.TITLE_DEFAULT_LIST);
			db.insert(FAVORITELIST_TABLE_NAME, "name", cv);
			db.close();
		}

		/**
		 * Drops and recreates the table on every installation, so it always starts empty. Its
		 * columns (_id, productID, timestamp) match offlineHistoryProjectionMap.
		 */
		private void createOfflineTable() {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("drop table if exists " + OFFLINE_HISTORY_TABLE_NAME);
			db.execSQL("create table " + OFFLINE_HISTORY_TABLE_NAME + "(_id INTEGER PRIMARY KEY autoincrement," + "productID INTEGER, timestamp TEXT)");
			db.close();
		}

	}

	/**
	 * Only SCHEDULE and PRODUCT_SUMMARY use the batched insert below, and each of them sends one
	 * change notification for the table URI, even when the batch returns 0. Other URIs use
	 * ContentProvider's default, which calls insert for each row.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] content) {
		int result;
		switch (sUriMatcher.match(uri)) {
		case SCHEDULE:
			result = bulkInsertSchedule(content);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case PRODUCT_SUMMARY:
			result = bulkInsertProductSummary(content);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			result = super.bulkInsert(uri, content);
		}
		return result;
	}

	/**
	 * Inserts every row inside one transaction. A SQLException logs the error and returns 0, and
	 * because setTransactionSuccessful is never reached, endTransaction rolls back every row. Each
	 * row must hold all nine keys with non-null values, because bindString rejects null.
	 */
	private int bulkInsertProductSummary(ContentValues[] content) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			database.beginTransaction();

			String sql = "insert into " + PRODUCT_SUMMARY_TABLE_NAME + " (productid, categoryid, longitude, " + " latitude, name, hasschedulelist, thumbnail, sortorder, "
					+ " month) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// The statement is compiled once and reused for each row. Every index is bound again
			// on each pass, so no value is carried over from the previous row.
			SQLiteStatement insert = database.compileStatement(sql);

			for (ContentValues row : content) {
				// The ContentValues keys use productID and categoryID in that letter case, while
				// the schedule batch reads lowercase productid. SQLite column names in the SQL
				// text are not case-sensitive.
				insert.bindString(1, row.getAsString("productID"));
				insert.bindString(2, row.getAsString("categoryID"));
				insert.bindString(3, row.getAsString("longitude"));
				insert.bindString(4, row.getAsString("latitude"));
				insert.bindString(5, row.getAsString("name"));
				insert.bindString(6, row.getAsString("hasschedulelist"));
				insert.bindString(7, row.getAsString("thumbnail"));
				insert.bindString(8, row.getAsString("sortorder"));

				insert.bindString(9, row.getAsString("month"));
				insert.execute();
			}
			database.setTransactionSuccessful();
			// Returns the number of rows supplied, which equals the number inserted because any
			// failure leaves through the catch.
			return content.length;
		} catch (SQLException ex) {
			Log.e(TAG, "Failed to bulkInsert content.", ex);
			return 0;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Uses the same single-transaction pattern as bulkInsertProductSummary: all eleven values are
	 * bound as strings for each row, and a SQLException rolls back the whole batch and returns 0.
	 */
	private int bulkInsertSchedule(ContentValues[] content) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			database.beginTransaction();

			String sql = "insert into " + SCHEDULE_TABLE_NAME + " (productid, fromdate, fromtime, " + " todate, totime, location, hasdaysofweek, daysofweek, issummary, "
					+ " categoryid, month) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement insert = database.compileStatement(sql);

			for (ContentValues row : content) {
				insert.bindString(1, row.getAsString("productid"));
				insert.bindString(2, row.getAsString("fromdate"));
				insert.bindString(3, row.getAsString("fromtime"));
				insert.bindString(4, row.getAsString("todate"));
				insert.bindString(5, row.getAsString("totime"));
				insert.bindString(6, row.getAsString("location"));
				insert.bindString(7, row.getAsString("hasdaysofweek"));
				insert.bindString(8, row.getAsString("daysofweek"));
				insert.bindString(9, row.getAsString("issummary"));
				insert.bindString(10, row.getAsString("categoryid"));
				insert.bindString(11, row.getAsString("month"));

				insert.execute();
			}
			database.setTransactionSuccessful();
			return content.length;
		} catch (SQLException ex) {
			Log.e(TAG, "Failed to bulkInsert content.", ex);
			return 0;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Chooses the asset folder and file name from the device language. For example, a device
	 * language of "nb" becomes "no"; if the asset root holds a "no" entry, DATABASE_LOCALE is "no"
	 * and DATABASE_NAME is "database.db-no". Otherwise the configured default language is used, so
	 * a default of "en" gives "database.db-en".
	 */
	private void findDatabase() {
		String locale = Locale.getDefault().getLanguage();
		/**
		 * Quick fix for norwegian locale.
		 */
		if (locale.equals("nn") || locale.equals("nb")) {
			locale = "no";
		}
		String localizedDatabase = DEFAULT_DATABASE_NAME + "-" + locale;
		AssetManager assetManager = getContext().getResources().getAssets();
		String[] list = null;
		try {
			list = assetManager.list("");
		} catch (IOException e) {
		}
		boolean useLocale = false;
		// Only an exact match against a top-level asset name counts. A language with no folder of
		// its own falls back to the configured default.
		for (String item : list) {
			if (item.equals(locale)) {
				useLocale = true;
				break;
			}
		}
		if (useLocale) {
			Log.d(TAG, "Using localized database for: " + locale);
			DATABASE_LOCALE = locale;
			DATABASE_NAME = localizedDatabase;
		} else {
			Log.d(TAG, "Using standard database for locale: " + locale);
			Configuration config = Configuration.getInstance(getContext());
			DATABASE_LOCALE = config.getDefaultLanguage();
			DATABASE_NAME = DEFAULT_DATABASE_NAME + "-" + DATABASE_LOCALE;
		}
	}

	/**
	 * The bootstrap step runs first, and a failure there is only logged. findDatabase has to come
	 * before new DatabaseHelper, because the helper's constructor opens or installs the database
	 * named by the statics set there. Installation therefore happens synchronously inside
	 * onCreate.
	 */
	@Override
	public boolean onCreate() {
		try {
			Bootstrap.bootstrap(getContext());
		} catch (IOException e) {
			Log.d(TAG, "Failed to bootstrap");
		}

		findDatabase();

		dbHelper = new DatabaseHelper(getContext());

		AUTHORITY = getContext().getString(R.string.authority);
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME, CATEGORY);
		sUriMatcher.addURI(AUTHORITY, PRODUCT_TABLE_NAME, PRODUCT);
		sUriMatcher.addURI(AUTHORITY, PRODUCT_SUMMARY_TABLE_NAME, PRODUCT_SUMMARY);
		sUriMatcher.addURI(AUTHORITY, ETAG_TABLE_NAME, ETAG);
		sUriMatcher.addURI(AUTHORITY, SCHEDULE_TABLE_NAME, SCHEDULE);
		sUriMatcher.addURI(AUTHORITY, FAVORITE_TABLE_NAME, FAVORITE);
		sUriMatcher.addURI(AUTHORITY, FAVORITELIST_TABLE_NAME, FAVORITELIST);
		sUriMatcher.addURI(AUTHORITY, HISTORY_TABLE_NAME, HISTORY);
		sUriMatcher.addURI(AUTHORITY, OFFLINE_HISTORY_TABLE_NAME, OFFLINE_HISTORY);
		sUriMatcher.addURI(AUTHORITY, RELATED_PRODUCT_TABLE_NAME, RELATED_PRODUCT);

		// Each query branch passes one of these maps to SQLiteQueryBuilder, so a projection can
		// name only columns listed here.
		categoryProjectionMap = new HashMap<String, String>();
		categoryProjectionMap.put("_id", "_id");
		categoryProjectionMap.put("categoryID", "categoryID");
		categoryProjectionMap.put("name", "name");
		categoryProjectionMap.put("parentID", "parentID");
		categoryProjectionMap.put("haschildren", "haschildren");
		categoryProjectionMap.put("childID", "childID");
		categoryProjectionMap.put("canSearch", "canSearch");
		categoryProjectionMap.put("headerProduct", "headerProduct");

		productProjectionMap = new HashMap<String, String>();
		productProjectionMap.put("_id", "_id");
		productProjectionMap.put("productID", "productID");
		productProjectionMap.put("categoryID", "categoryID");
		productProjectionMap.put("longitude", "longitude");
		productProjectionMap.put("latitude", "latitude");
		productProjectionMap.put("name", "name");
		productProjectionMap.put("tel", "tel");
		productProjectionMap.put("mob", "mob");
		productProjectionMap.put("email", "email");
		productProjectionMap.put("web", "web");
		productProjectionMap.put("description", "description");
		productProjectionMap.put("distance", "distance");
		productProjectionMap.put("street", "street");
		productProjectionMap.put("postalarea", "postalarea");
		productProjectionMap.put("postalcode", "postalcode");
		productProjectionMap.put("municipality", "municipality");
		productProjectionMap.put("county", "county");
		productProjectionMap.put("country", "country");
		productProjectionMap.put("hasimagelist", "hasimagelist");
		productProjectionMap.put("imagelist", "imagelist");
		productProjectionMap.put("imagecopyrightlist", "imagecopyrightlist");
		productProjectionMap.put("haskeywords", "haskeywords");
		productProjectionMap.put("keywords", "keywords");
		productProjectionMap.put("hasschedulelist", "hasschedulelist");
		productProjectionMap.put("schedule", "schedule");
		productProjectionMap.put("promotion", "promotion");
		productProjectionMap.put("hasrelatedproducts", "hasrelatedproducts");

		productSummaryProjectionMap = new HashMap<String, String>();
		productSummaryProjectionMap.put("_id", "_id");
		productSummaryProjectionMap.put("productID", "productID");
		productSummaryProjectionMap.put("categoryID", "categoryID");
		productSummaryProjectionMap.put("longitude", "longitude");
		productSummaryProjectionMap.put("latitude", "latitude");
		productSummaryProjectionMap.put("name", "name");
		productSummaryProjectionMap.put("hasschedulelist", "hasschedulelist");
		productSummaryProjectionMap.put("thumbnail", "thumbnail");
		productSummaryProjectionMap.put("schedule", "schedule");
		productSummaryProjectionMap.put("sortorder", "sortorder");

		etagProjectionMap = new HashMap<String, String>();
		etagProjectionMap.put("_id", "_id");
		etagProjectionMap.put("etag", "etag");
		etagProjectionMap.put("filename", "filename");

		scheduleProjectionMap = new HashMap<String, String>();
		scheduleProjectionMap.put("_id", "_id");
		scheduleProjectionMap.put("productid", "productid");
		scheduleProjectionMap.put("fromdate", "fromdate");
		scheduleProjectionMap.put("todate", "todate");
		scheduleProjectionMap.put("fromtime", "fromtime");
		scheduleProjectionMap.put("totime", "totime");
		scheduleProjectionMap.put("location", "location");
		scheduleProjectionMap.put("hasdaysofweek", "hasdaysofweek");
		scheduleProjectionMap.put("daysofweek", "daysofweek");
		scheduleProjectionMap.put("issummary", "issummary");

		favoriteProjectionMap = new HashMap<String, String>();
		favoriteProjectionMap.put("_id", "_id");
		favoriteProjectionMap.put("productID", "productID");
		favoriteProjectionMap.put("name", "name");
		favoriteProjectionMap.put("favoriteListID", "favoriteListID");
		favoriteProjectionMap.put("thumbnail", "thumbnail");

		favoriteListProjectionMap = new HashMap<String, String>();
		favoriteListProjectionMap.put("_id", "_id");
		favoriteListProjectionMap.put("name", "name");
		favoriteListProjectionMap.put("hasfavorites", "hasfavorites");

		historyProjectionMap = new HashMap<String, String>();
		historyProjectionMap.put("_id", "_id");
		historyProjectionMap.put("name", "name");
		historyProjectionMap.put("productID", "productID");

		offlineHistoryProjectionMap = new HashMap<String, String>();
		offlineHistoryProjectionMap.put("_id", "_id");
		offlineHistoryProjectionMap.put("productID", "productID");
		offlineHistoryProjectionMap.put("timestamp", "timestamp");

		relatedProductProjectionMap = new HashMap<String, String>();
		relatedProductProjectionMap.put("_id", "_id");
		relatedProductProjectionMap.put("parentID", "parentID");
		relatedProductProjectionMap.put("productID", "productID");
		relatedProductProjectionMap.put("name", "name");

		return true;
	}

	/**
	 * The matched code chooses the table and the column map, and the caller's selection, arguments
	 * and sort order are then passed to the builder without change.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			qb.setTables(CATEGORY_TABLE_NAME);
			qb.setProjectionMap(categoryProjectionMap);
			break;
		case PRODUCT:
			qb.setTables(PRODUCT_TABLE_NAME);
			qb.setProjectionMap(productProjectionMap);
			break;
		case PRODUCT_SUMMARY:
			// When sortOrder equals the marker string, selection is run as a complete SQL
			// statement through rawQuery, and projection and selectionArgs are ignored. The cursor
			// still watches the product summary URI.
			if ("selection-is-raw-sql".equals(sortOrder)) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// selection has the raw sql.
				Cursor c = db.rawQuery(selection, null);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			}
			qb.setTables(PRODUCT_SUMMARY_TABLE_NAME);
			qb.setProjectionMap(productSummaryProjectionMap);
			break;
		case ETAG:
			qb.setTables(ETAG_TABLE_NAME);
			qb.setProjectionMap(etagProjectionMap);
			break;
		case SCHEDULE:
			qb.setTables(SCHEDULE_TABLE_NAME);
			qb.setProjectionMap(scheduleProjectionMap);
			break;
		case FAVORITE:
			qb.setTables(FAVORITE_TABLE_NAME);
			qb.setProjectionMap(favoriteProjectionMap);
			break;
		case FAVORITELIST:
			qb.setTables(FAVORITELIST_TABLE_NAME);
			qb.setProjectionMap(favoriteListProjectionMap);
			break;
		case HISTORY:
			qb.setTables(HISTORY_TABLE_NAME);
			qb.setProjectionMap(historyProjectionMap);
			break;
		case OFFLINE_HISTORY:
			qb.setTables(OFFLINE_HISTORY_TABLE_NAME);
			qb.setProjectionMap(offlineHistoryProjectionMap);
			break;
		case RELATED_PRODUCT:
			qb.setTables(RELATED_PRODUCT_TABLE_NAME);
			qb.setProjectionMap(relatedProductProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No GROUP BY or HAVING is used. sortOrder goes directly into ORDER BY.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor observes this URI and its descendants, so the row URIs that insert notifies
		// reach it too, as well as the table URIs notified by update, delete and bulkInsert.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			count = db.update(CATEGORY_TABLE_NAME, values, where, whereArgs);
			break;
		case PRODUCT:
			count = db.update(PRODUCT_TABLE_NAME, values, where, whereArgs);
			break;
		case PRODUCT_SUMMARY:
			count = db.update(PRODUCT_SUMMARY_TABLE_NAME, values, where, whereArgs);
			break;
		case ETAG:
			count = db.update(ETAG_TABLE_NAME, values, where, whereArgs);
			break;
		case SCHEDULE:
			count = db.update(SCHEDULE_TABLE_NAME, values, where, whereArgs);
			break;
		case FAVORITE:
			count = db.update(FAVORITE_TABLE_NAME, values, where, whereArgs);
			break;
		case FAVORITELIST:
			count = db.update(FAVORITELIST_TABLE_NAME, values, where, whereArgs);
			break;
		case HISTORY:
			count = db.update(HISTORY_TABLE_NAME, values, where, whereArgs);
			break;
		case OFFLINE_HISTORY:
			count = db.update(OFFLINE_HISTORY_TABLE_NAME, values, where, whereArgs);
			break;
		case RELATED_PRODUCT:
			count = db.update(RELATED_PRODUCT_TABLE_NAME, values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String result;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			result = DBCategory.DBCategories.CONTENT_TYPE;
			break;
		case PRODUCT:
			result = DBProduct.DBProducts.CONTENT_TYPE;
			break;
		case PRODUCT_SUMMARY:
			result = DBProductSummary.DBProductSummaries.CONTENT_TYPE;
			break;
		case ETAG:
			result = DBETag.DBETags.CONTENT_TYPE;
			break;
		case SCHEDULE:
			result = DBSchedule.DBSchedules.CONTENT_TYPE;
			break;
		case FAVORITE:
			result = DBFavorite.DBFavorites.CONTENT_TYPE;
			break;
		case FAVORITELIST:
			result = DBFavoriteList.DBFavoriteLists.CONTENT_TYPE;
			break;
		case HISTORY:
			result = DBHistory.DBHistories.CONTENT_TYPE;
			break;
		case OFFLINE_HISTORY:
			result = DBOfflineStatistic.DBOfflineStatistics.CONTENT_TYPE;
			break;
		case RELATED_PRODUCT:
			result = DBRelatedProduct.DBRelatedProducts.CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId = 0;
		Uri result;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			// db is declared in this first case and reused by the later cases, which are in the
			// same switch scope. Each case assigns it before use.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowId = db.insert(CATEGORY_TABLE_NAME, "categoryID", values);
			// SQLiteDatabase.insert returns -1 on failure, so any row id that is not positive is
			// turned into a SQLException. On success, the returned and notified URI is built from
			// the table's CONTENT_URI plus the row id, not from the uri argument.
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBCategory.DBCategories.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case PRODUCT:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(PRODUCT_TABLE_NAME, "productID", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBProduct.DBProducts.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case ETAG:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(ETAG_TABLE_NAME, "etag", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBETag.DBETags.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case SCHEDULE:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(SCHEDULE_TABLE_NAME, "location", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBSchedule.DBSchedules.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case FAVORITE:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(FAVORITE_TABLE_NAME, "name", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBFavorite.DBFavorites.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case FAVORITELIST:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(FAVORITELIST_TABLE_NAME, "name", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBFavoriteList.DBFavoriteLists.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case HISTORY:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(HISTORY_TABLE_NAME, "name", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBHistory.DBHistories.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case PRODUCT_SUMMARY:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(PRODUCT_SUMMARY_TABLE_NAME, "productID", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBProductSummary.DBProductSummaries.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case OFFLINE_HISTORY:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(OFFLINE_HISTORY_TABLE_NAME, "productID", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBOfflineStatistic.DBOfflineStatistics.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case RELATED_PRODUCT:
			db = dbHelper.getWritableDatabase();
			rowId = db.insert(RELATED_PRODUCT_TABLE_NAME, "parentID", values);
			if (rowId > 0) {
				result = ContentUris.withAppendedId(DBRelatedProduct.DBRelatedProducts.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY:
			count = db.delete(CATEGORY_TABLE_NAME, where, whereArgs);
			break;
		case PRODUCT:
			count = db.delete(PRODUCT_TABLE_NAME, where, whereArgs);
			break;
		case PRODUCT_SUMMARY:
			// When whereArgs[0] equals the marker string, where is run as a complete SQL statement
			// with execSQL. The method then returns 0 and skips the change notification at the
			// end.
			if ((whereArgs != null) && (whereArgs.length > 0) && ("where-is-raw-sql".equals(whereArgs[0]))) {
				db.execSQL(where);
				return count;
			} else {
				count = db.delete(PRODUCT_SUMMARY_TABLE_NAME, where, whereArgs);
				break;
			}
		// PRODUCT_SUMMARY never falls through into this case, because both of its branches leave
		// the switch, one by return and the other by break.
		case ETAG:
			count = db.delete(ETAG_TABLE_NAME, where, whereArgs);
			break;
		case SCHEDULE:
			count = db.delete(SCHEDULE_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITE:
			count = db.delete(FAVORITE_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITELIST:
			count = db.delete(FAVORITELIST_TABLE_NAME, where, whereArgs);
			break;
		case HISTORY:
			count = db.delete(HISTORY_TABLE_NAME, where, whereArgs);
			break;
		case OFFLINE_HISTORY:
			count = db.delete(OFFLINE_HISTORY_TABLE_NAME, where, whereArgs);
			break;
		case RELATED_PRODUCT:
			count = db.delete(RELATED_PRODUCT_TABLE_NAME, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the asset folder chosen by findDatabase, or null if onCreate has not run yet.
	 */
	public static String getDatabasLocale() {
		return DATABASE_LOCALE;
	}
}
