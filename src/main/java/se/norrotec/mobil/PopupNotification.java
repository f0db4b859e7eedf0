package se.norrotec.mobil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import se.norrotec.mobil.database.DBContentProvider;
import se.lanteno.dynapp.DataProvider;

/**
 * Helper class that contains logic to compare and present a popup alert with the most recent information.
 */
public class PopupNotification {
	
	public final static String POPUP_NOTIFICATION_FILE = "popup-notification.json";
	
	private static final String TAG = PopupNotification.class.getSimpleName();
	
	/**
	 * Checks if a pop up notification has been downloaded, if it has not been shown before and then finally show it if required.
	 * @param activity the activity to show the notification dialog to.
	 */
	public static void checkAndShow(final Activity activity) {
		
		// Trimming before both the compare and the store means whitespace-only edits do not show
		// the message again.
		String message = currentMessage(activity).trim();
		String lastMessage = lastMessage(activity);
		
        if (!lastMessage.equals(message) && !"".equals(message)) {
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            
            builder.setMessage(message)
                   .setCancelable(true);
            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
            
            // Stored as soon as the dialog opens, so dismissing it any way still counts as shown.
            updateLastShowedMessage(activity, message);
        }
	}
	
	/**
	 * Helper function to read the notification from the file.
	 */
	private static String currentMessage(Context context) {
		
		String notificationMessage = "";
		DataProvider dp = new DataProvider(context);
		
		JSONObject notification;
		try {
			notification = new JSONObject(dp.getString(POPUP_NOTIFICATION_FILE));
			// The JSON holds one message per database locale. A missing key, a missing file or bad
			// JSON all yield "", which suppresses the popup.
			notificationMessage = notification.optString(DBContentProvider.getDatabasLocale(), "");
		}
		catch (Exception e) {
			Log.w(TAG, "Could not resolve popup notification", e);
		}
		
		return notificationMessage;
	}
	
	/**
	 * Retrieves the last shown message from the shared preferences.
	 * @return the last notification message.
	 */
	private static String lastMessage(Context context) {
		// The preferences file and its key are both the class's simple name. Renaming the class
		// loses the stored message and shows the current one again.
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return sharedPreferences.getString(TAG, "");
	}
	
	/**
	 * Updates the last message store to the new one.
	 * @param message the new message to store
	 */
	private static void updateLastShowedMessage(Context context, String message) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread.
		sharedPreferences.edit().putString(TAG, message).commit();
	}
	
}
