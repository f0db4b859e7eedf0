/*
 * A process-wide register of user actions, backed by StatsDBHelper. Each action is inserted with
 * the current time. getAllCollected reads every stored row into a JSON array and collects the
 * matching row ids. After upload, removeStatistics deletes exactly those ids, so rows recorded in
 * the meantime survive. pruneExpired drops rows older than thirty days.
 */
package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records user actions and hands them to the sync for upload.
 */
public final class StatsRegister {

    private static final String TAG = StatsRegister.class.getSimpleName();

    /** Actions older than thirty days are not sent. */
    private static final long EXPIRE_SECONDS = 30L * 24 * 60 * 60;

    private static StatsRegister instance;

    private final StatsDBHelper helper;

    private StatsRegister(Context context) {
        helper = new StatsDBHelper(context);
    }

    /**
     * A synchronized lazy singleton: the first caller's context builds the database helper, and
     * contexts passed in later are ignored.
     */
    public static synchronized StatsRegister getInstance(Context context) {
        if (instance == null) {
            instance = new StatsRegister(context);
        }
        return instance;
    }

    public void registerActionNow(String action, String parameter) {
        helper.insertActionNow(action, parameter);
    }

    public void pruneExpired() {
        helper.removeExpiredRows(EXPIRE_SECONDS);
    }

    public StatsCollection getAllCollected() {
        JSONArray actions = new JSONArray();
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = helper.getAllRegisteredActions();
        try {
            while (cursor.moveToNext()) {
                JSONObject action = new JSONObject();
                action.put(StatsDBHelper.COLUMN_ACTION, cursor.getString(cursor.getColumnIndexOrThrow(StatsDBHelper.COLUMN_ACTION)));
                action.put(StatsDBHelper.COLUMN_PARAMETER, cursor.getString(cursor.getColumnIndexOrThrow(StatsDBHelper.COLUMN_PARAMETER)));
                action.put(StatsDBHelper.COLUMN_TIME_UTC, cursor.getString(cursor.getColumnIndexOrThrow(StatsDBHelper.COLUMN_TIME_UTC)));
                actions.put(action);
                // The id is added only after its action is in the array, so the two stay the same
                // length even when a JSON error breaks off the loop.
                ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(StatsDBHelper.COLUMN_ID)));
            }
        } catch (JSONException e) {
            // A JSON error stops collection at that row; the rows already collected are still
            // returned with their ids.
            Log.e(TAG, "Could not collect actions", e);
        } finally {
            // The cursor is closed on every path, including after a JSON error.
            cursor.close();
        }
        return new StatsCollection(actions, ids.toArray(new Long[0]));
    }

    public void removeStatistics(StatsCollection collection) {
        Long[] ids = collection.getActionIds();
        // A null or empty id array skips the database call entirely.
        if (ids != null && ids.length > 0) {
            helper.removeRows(ids);
        }
    }
}
