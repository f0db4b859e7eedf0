/*
 * Records user actions as rows in a SQLite table whose timestamp the database fills in, reads them
 * all back with an extra UTC time column, and deletes rows by id or by age. Each insert runs on
 * its own new thread. The threads are serialized by a synchronized method. Before an action is
 * stored, the parameter of some actions is replaced with a placeholder, and both strings are
 * capped in length.
 */
package se.lanteno.dynapp.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.DataProvider;

public class StatsDBHelper extends SQLiteOpenHelper {

    private static final String TAG = StatsDBHelper.class.getSimpleName();

    private static final String DB_NAME = "statistics.db";

    private static final String ACTIONS_TABLE_NAME = "actions";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here leaves the schema untouched.
     */
    private static final int DB_VERSION = 1;

    public final static String COLUMN_ID = "_id";

    public final static String COLUMN_TIMESTAMP = "timestamp";

    public final static String COLUMN_ACTION = "action";

    public final static String COLUMN_PARAMETER = "parameter";

    public final static String COLUMN_TIME_UTC = "timeutc";

    private static final String PASSED_CONTENT = "PASSED_CONTENT";

    /**
     * Cap in characters; longer strings are cut to this length and get "..." appended, so stored
     * values can reach 1003 characters.
     */
    private static final int MAX_LENGTH = 1000;

    private final Context context;

 
    public StatsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Avoid leaking Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserts never set timestamp, so SQLite's CURRENT_TIMESTAMP default stores the insert
        // time in UTC as text. timeutc is not a column here; it is computed when the rows are
        // queried.
        String sql = "create table "
            + ACTIONS_TABLE_NAME
            + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY autoincrement,"
            + COLUMN_ACTION + " TEXT,"
            + COLUMN_PARAMETER + " TEXT,"
            + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP"
            + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // We have only one version so this method does nothing for now.
    }

    /**
     * Returns before the row is written, so a query made right after this call may not see the new
     * action yet.
     */
    public void insertActionNow(final String action, final String parameter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                insertAction(action, parameter);
            }
        }).start();
    }

    public Cursor getAllRegisteredActions() {
        SQLiteDatabase db = getReadableDatabase();
        // strftime reformats each stored UTC timestamp, for example "YYYY-MM-DD HH:MM:SS" becomes
        // "YYYY-MM-DDTHH:MM:SS+0000", and returns it in the timeutc column. The caller owns the
        // returned cursor and must close it.
        String query = "select *,strftime('%Y-%m-%dT%H:%M:%S+0000', timestamp) as timeutc from " + ACTIONS_TABLE_NAME;
        return db.rawQuery(query, null);
    }

    /**
     * synchronized serializes the threads started by insertActionNow. The helper's database is
     * shared with readers on other threads, so it is left open.
     */
    private synchronized void insertAction(String action, String parameter) {
        // Muting runs before truncation, so the checks see the full parameter.
        parameter = muteContentInParameter(action, parameter);
        parameter = truncate(parameter, MAX_LENGTH);
        action = truncate(action, MAX_LENGTH);
       
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTION, action);
        values.put(COLUMN_PARAMETER, parameter);
        try {
            // An SQLException is only logged. The thread that called insertActionNow is never told
            // that the insert failed.
            db.insertOrThrow(ACTIONS_TABLE_NAME, COLUMN_PARAMETER, values);
        } catch (SQLException e) {
            Log.e(TAG, "Could not insert action", e);
        }
    }

    /**
     * For "view-web", a parameter starting with "http" or ending in ".html" or ".htm" is kept. For
     * "view-text", it is kept only if DataProvider reports it as available. Anything else for
     * these two actions becomes the placeholder. Other actions pass through unchanged. For
     * "view-web" the parameter must be non-null, because it is lower-cased first.
     */
    private String muteContentInParameter(String action, String parameter) {
        if ("view-web".equals(action)) {
            String lowerCaseParameter = parameter.toLowerCase();
            // Don't mute if the page is located on the web.
            if (lowerCaseParameter.startsWith("http")) {
                return parameter;
            }
            // If the page is a local html fragment, don't mute.
            if (lowerCaseParameter.endsWith(".html") || lowerCaseParameter.endsWith(".htm")) {
                return parameter;
            }
            // Otherwise mute to avoid recording of strings.
            return PASSED_CONTENT;
        } else if ("view-text".equals(action)) {
            DataProvider dp = new DataProvider(this.context);
            if (dp.available(parameter)) { // Don't mute if this was a valid ext resource.
                return parameter;
            }
            return PASSED_CONTENT;
        } else {
            return parameter;
        }
    }

    /**
     * Example: a 1200-character string with length 1000 becomes its first 1000 characters plus
     * "...". A null input stays null.
     */
    protected static String truncate(String string, int length) {
        if (string == null) {
            return null;
        }
        if (string.length() > length) {
            string = string.substring(0, length) + "...";
        }
        return string;
    }

    public void removeRows(Long[] ids) {
        // Ids are joined into the IN list, so {3, 7} gives "DELETE FROM actions WHERE _id IN (3,
        // 7);".
        final String args = TextUtils.join(", ", ids);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("DELETE FROM " + ACTIONS_TABLE_NAME + " WHERE " + COLUMN_ID + " IN (%s);", args));
    }

    public void removeExpiredRows(Long expire) {
        SQLiteDatabase db = getWritableDatabase();
        // expire is in seconds. For example, 3600 deletes rows whose timestamp text sorts before
        // the UTC time one hour ago. Both sides use SQLite's "YYYY-MM-DD HH:MM:SS" format, so text
        // order matches time order.
        db.execSQL("DELETE FROM " + ACTIONS_TABLE_NAME + " WHERE " + COLUMN_TIMESTAMP + "< datetime('now', '-" + expire + " second')");
    }
}
