/*
 * Shows the home screen widget area with a background image and a credit line read from a JSON
 * configuration through DataProvider. The activity registers with DataProvider under its own group
 * id on creation and removes that registration on destroy. Each group change reloads the
 * background. Widget pause and resume follow the activity's lifecycle.
 */
package se.norrotec.mobil;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

import se.norrotec.mobil.widget.WidgetLayout;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

public class HomeActivity extends Activity implements OnGroupChanged {

	public static final String HOMESCREEN_CONFIGURATION_FILE = "homescreen-configuration.json";
	public static final String BACKGROUND = "background";
	public static final String BACKGROUND_CREDIT = "backgroundCredit";

	private final static String TAG = HomeActivity.class.getSimpleName();

	/**
	 * A random id for each instance, so each activity has its own DataProvider registration, which
	 * onDestroy removes.
	 */
	private final String groupId = UUID.randomUUID().toString();
	private WidgetLayout widgetHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DataProvider.register(this, this, groupId);

		setContentView(R.layout.homeactivity);
		widgetHolder = (WidgetLayout) findViewById(R.id.widgets);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		updateBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		widgetHolder.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		widgetHolder.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataProvider.remove(this, groupId);
	}

	@Override
	public void onGroupChanged(String id) {
		updateBackground();
	}

	private synchronized void updateBackground() {
		DataProvider data = new DataProvider(this, groupId);

		JSONObject homeConfiguration;
		// If the configuration cannot be read or parsed, the error is logged and the method
		// returns, leaving the current image and credit unchanged.
		try {
			homeConfiguration = new JSONObject(
					data.getString(HOMESCREEN_CONFIGURATION_FILE));
		} catch (Exception e) {
			Log.e(TAG, "Failed to read configuration "
					+ HOMESCREEN_CONFIGURATION_FILE);
			return;
		}

		String backgroundImage;
		try {
			backgroundImage = homeConfiguration.optString(BACKGROUND);
			Log.d(TAG, "Setting background" + backgroundImage);

			ImageView i = (ImageView) findViewById(R.id.backgroundImageView);
			// The configured name is resolved to a URI by DataProvider. An IOException there is
			// logged, and the credit text is then not updated.
			i.setImageURI(data.getUri(backgroundImage));

			TextView creditView = (TextView) findViewById(R.id.creditView);
			creditView.setText(homeConfiguration.optString(BACKGROUND_CREDIT, ""));
		} catch (IOException e) {
			Log.e(TAG, "Failed to load background");
		}
	}
}
