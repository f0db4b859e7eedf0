package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import se.lanteno.dynapp.sync.ChangeReceiver;
import se.lanteno.dynapp.sync.SyncService;

/**
 * Allows various code to trigger a sync.
 */
public final class SyncStart {
	
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private final static int AWHILE = 10 * 60 * 1000;
	private final static String LAST = "dynapp.checknow.last";

	/**
	 * Request sync without providing callback.
	 * @param context Context.
	 */
	public static void checkNow(Context context) {
		checkNow(context, null);
	}
	
	/**
	 * Request sync and use DataChangeListener to listen for change.
	 * @param context Context.
	 * @param listener Listener or null for none.
	 */
	public static void checkNow(Context context, DataChangeListener listener) {
		Intent sync = new Intent(context, SyncService.class);
		if (listener != null) {
			// The receiver's Handler is bound to the calling thread's looper, so change callbacks
			// are delivered on that thread.
			sync.putExtra("dynapp.changereceiver", new ChangeReceiver(new Handler(), listener));
			sync.putExtra("item", "");
		}
		context.startService(sync);
	}
	
	/**
	 * Request check, but ingore if last sync is less than AWHILE milliseconds ago.
	 * The time of the last check is stored in shared preferences named LAST.
	 * @param context Context.
	 */
	public static void checkMaybe(Context context) {
		checkMaybe(context, null);
	}
	
	/**
	 * Request check, but ingore if last sync is less than AWHILE milliseconds ago.
	 * The time of the last check is stored in shared preferences named LAST.
	 * @param context Context.
	 * @param listener Listener or null for none.
	 */
	public static void checkMaybe(Context context, DataChangeListener listener) {
		SharedPreferences settings = context.getSharedPreferences(LAST, Context.MODE_PRIVATE);
		long last = settings.getLong(LAST, 0);
		// Proceeds only when the last check is at least ten minutes old. The default of 0 means
		// the first call always proceeds.
		if (last > System.currentTimeMillis() - AWHILE) {
			Log.d("SyncStart", "Ignoring check. Too soon.");
		}
		else {
			settings = context.getSharedPreferences(LAST, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The time is stored before the service starts, so calls in the next ten minutes are
			// ignored even if this sync fails.
			editor.putLong(LAST, System.currentTimeMillis());
			editor.commit();
			checkNow(context, listener);
		}
	}

}
