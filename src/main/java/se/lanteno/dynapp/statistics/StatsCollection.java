/*
 * Builds a JSON report of recorded actions tagged with the platform name, the app's version name
 * and the Android release. It returns null when it holds no action ids. The ids it was built with
 * can be read back by subclasses or same-package code.
 */
package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollection {

    private static final String TAG = StatsCollection.class.getSimpleName();

    public static final String ACTIONS = "actions";
    public static final String PLATFORM = "platform";
    public static final String APP_VERSION = "appversion";
    public static final String PLATFORM_VERSION = "platformversion";
    public static final String ANDROID = "android";

    private final JSONArray actions;
    private final Long[] actionIds;

    public StatsCollection(JSONArray actions, Long[] actionIds) {
        this.actions = actions;
        this.actionIds = actionIds;
    }

    /**
     * Emptiness is judged by actionIds alone, not by the actions array, so a null or zero-length
     * id array gives null. A JSONException while filling the fields is only logged, and the partly
     * filled report is still returned.
     */
    public JSONObject getReport(Context context) {
        if (isEmpty()) {
            return null;
        } else {
            JSONObject report = new JSONObject();
            try {
                report.put(ACTIONS, actions);
                report.put(PLATFORM, ANDROID);
                report.put(APP_VERSION, getVersionName(context));
                report.put(PLATFORM_VERSION, Build.VERSION.RELEASE);
            } catch (JSONException e) {
                Log.e(TAG, "Could not add actions");
            }
            return report;
        }
    }

    private boolean isEmpty() {
        return ((actionIds == null) || (actionIds.length <= 0));
    }

    /**
     * Falls back to "Unknown" when context is null or the package manager cannot find this app's
     * own package.
     */
    private String getVersionName(Context context) {
        String appVersionName = "Unknown";
        if (context != null) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Could not resolve version name");
            }
        }
        return appVersionName;
    }

    /**
     * Returns the array given to the constructor itself, not a copy.
     */
    protected Long[] getActionIds() {
        return actionIds;
    }
}
