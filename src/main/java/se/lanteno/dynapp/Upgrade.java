/*
 * Decides whether to offer an app upgrade and shows a modal dialog for it. show fetches the
 * "version-android.json" document through DataProvider and parses it. It shows the dialog only
 * when newVersion finds the offered version higher than the installed versionName and, unless
 * forced, no dialog was shown in the last twelve hours. The time of the last shown dialog is kept
 * in private shared preferences under LAST; touch writes it and recentlyShown reads it. The
 * dialog's texts, target URL and forceupgrade flag all come from the same JSON document.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functions for showing upgrade dialog after fetching specification documenet.
 *
 */
public final class Upgrade {
	
	private static final String LAST = "dynapp.upgrade.last";
	private static final int HALFDAY = 12*60*60*1000;
	
	private static final String LOG = Upgrade.class.getSimpleName();

	/**
	 * Fetch upgrade specification and pop up upgrade dialog for current activity.
	 * @param activity Current activity.
	 */
	public static void show(final Activity activity, boolean forceDialog) {
		Log.i(LOG, "Upgrade check initiated.");
		String document = null;
		try {
			document = new DataProvider(activity).getString("version-android.json");
		}
		catch (IOException ioe) {
			Log.i(LOG, "No upgrade information available.");
			return;
		}
		
		try {
			final JSONObject upgrade = new JSONObject(document);
			// forceDialog skips only the twelve-hour check, so an offer that is not newer is never
			// shown.
			if (newVersion(activity, upgrade) && (forceDialog || !recentlyShown(activity))) {
				createDialog(activity, upgrade);
				// The timestamp is written only after the dialog is shown, so a parse failure or
				// an offer that is not newer leaves the twelve-hour window unchanged.
				touch(activity);
			}
		}
		catch (JSONException je) {
			Log.w(LOG, "Failed to parse upgrade document.", je);
		}
	}

	private static boolean newVersion(Activity activity, JSONObject upgrade) {
		String version = upgrade.optString("version");
		
		// optString returns an empty string for a missing key, so a document without a version
		// never offers an upgrade.
		if (version == null || version.trim().length() == 0) {
			return false;
		}
		
		String current = null;
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
			current = info.versionName; 
		}
		catch (Throwable t) {
			Log.w(LOG, "Failed to get version name.", t);
			// When the installed version cannot be read, the upgrade is offered.
			return true;
		}
		
		return upgradeToOffer(current, version);
	}
	
	/**
	 * Compares the dot-separated numeric parts from left to right, and the first part that differs
	 * decides. Example: current 1.2 and offer 1.10 compare 2 with 10, which gives true. A
	 * non-numeric part at a compared position in either string gives false.
	 */
	protected static boolean upgradeToOffer(String current, String offer) {
		// If we cannot read the current version, always offer upgrade:
		if (current == null || current.equals("")) {
			return true;
		}
		
		// If the offer's version cannot be read, always offer current version:
		if (offer == null || offer.equals("")) {
			return false;
		}
		
		if (current.equals(offer)) {
			return false;
		}
		
		String[] co = offer.split("\\.");
		String[] cu = current.split("\\.");
		
		for (int i = 0; i < co.length && i < cu.length; i++) {
			try {
				int c = Integer.parseInt(cu[i]);
				int o = Integer.parseInt(co[i]);
				if (c > o) {
					return false;
				}
				else if (o > c) {
					return true;
				}
			}
			catch (NumberFormatException nfe) {
				return false;
			}
		}
		
		// When all shared parts are equal, only a longer offer counts as newer: 1.2.0 offered
		// against 1.2 gives true, and 1.2 offered against 1.2.0 gives false.
		if (co.length > cu.length) {
			return true;
		}
		else {
			return false;
		}
	}

	private static void createDialog(final Activity activity,
	final JSONObject upgrade) throws JSONException {
		new AlertDialog.Builder(activity) 
			.setCancelable(false)
			.setTitle(upgrade.optString("title"))
			.setMessage(upgrade.optString("message"))
			.setNegativeButton(upgrade.optString("ignorelabel"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// When forceupgrade is set, ignoring the offer also closes the activity.
					if (upgrade.optBoolean("forceupgrade")) {
						activity.finish();
					}
				}
			})
			.setPositiveButton(upgrade.optString("upgradelabel"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens upgradeurl with ACTION_VIEW and then closes the current activity
					// whatever that view does.
					Intent market = new Intent(Intent.ACTION_VIEW);
					market.setData(Uri.parse(upgrade.optString("upgradeurl")));
					activity.startActivity(market);
					dialog.dismiss();
					activity.finish();
				}
			})
			.show();
	}

	/**
	 * True when the last dialog was shown less than twelve hours ago. A missing timestamp reads as
	 * 0 and so never counts as recent.
	 */
	private static boolean recentlyShown(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(LAST, Context.MODE_PRIVATE);
		long last = settings.getLong(LAST, 0);
		long halfday = System.currentTimeMillis() - HALFDAY;
		if (last > halfday) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static void touch(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(LAST, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LAST, System.currentTimeMillis());
		editor.commit();
	}

}
