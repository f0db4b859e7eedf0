/*
 * Reads skireport.json through a DataProvider for its group and picks one destination. It fills
 * the full and minimized views with that destination's name and logo; the full view also shows the
 * snow condition and upper depth. The chosen index is kept in currentSelection. A tap records it
 * in StatsRegister and passes it to SkiInfoPagerActivity. The widget starts hidden and becomes
 * visible only after a successful update.
 */
package se.norrotec.mobil.widget.skiinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.widget.Widget;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.statistics.StatsRegister;

/**
 * Summarises one destination of the ski report; a tap opens the pager at that destination.
 */
public class SkiInfoWidget extends Widget {

	private static final String TAG = SkiInfoWidget.class.getSimpleName();
	private static final String SKI_REPORT = "skireport.json";
	static public final String SNOW_CONDITION = "snowCondition";

	/**
	 * Index in the report's destinations of the one shown.
	 */
	private int currentSelection = 0;

	/**
	 * One listener serves both views, so a tap on either records the same statistic and opens the
	 * pager at the same index.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			StatsRegister.getInstance(getContext()).registerActionNow("widget-Skiinfo", "" + currentSelection);
			Intent intent = new Intent().setClass(getContext(), SkiInfoPagerActivity.class);
			intent.putExtra("currentSelection", currentSelection);
			getContext().startActivity(intent);
		}
	};

	public SkiInfoWidget(Context context, ViewGroup miniContainer) {
		super(context);
		initialize(miniContainer);
	}

	@Override
	public String getWidgetTag() {
		return TAG;
	}

	private void initialize(ViewGroup miniContainer) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The full layout is attached to this widget. The minimized one is inflated unattached, so
		// it takes its container's layout params and can be added elsewhere.
		inflater.inflate(R.layout.skiinfowidget, this, true);
		minimizedView = inflater.inflate(R.layout.skiinfowidgetminimized, miniContainer, false);

		this.setFocusable(true);
		this.setClickable(true);
		// Stays hidden until the ski report has been read.
		this.setVisibility(View.GONE);

		// Theming looks up the inflated views, so it must come after both inflate calls.
		themeWidget();
		setOnClickListener(onClickListener);
		minimizedView.setOnClickListener(onClickListener);
	}

	private void themeWidget() {
		((TextView) findViewById(R.id.skiInfoLabel)).setTextColor(theme.getColor("tableText", Color.BLACK));
		((TextView) findViewById(R.id.skiInfoDetailLabel)).setTextColor(theme.getColor("title", Color.BLACK));
		((TextView) minimizedView.findViewById(R.id.skiInfoLabel)).setTextColor(theme.getColor("tableText", Color.BLACK));
	}

	/**
	 * Shows the first open destination, else the first one. A missing or unreadable report hides
	 * the widget.
	 */
	@Override
	public void updateWidget() {
		DataProvider provider = new DataProvider(getContext(), groupId);
		try {
			JSONArray destinations = new JSONObject(provider.getString(SKI_REPORT)).getJSONArray("destinations");
			// Reset before the search, so a report with no open destination falls back to index 0
			// rather than keeping a stale choice.
			currentSelection = 0;
			for (int i = 0; i < destinations.length(); i++) {
				// For example, flags 0, 1, 1 select index 1, the first open destination.
				if (destinations.getJSONObject(i).optInt(SkiInfoPagerActivity.OPENFLAG, 0) == 1) {
					currentSelection = i;
					break;
				}
			}
			// An empty destinations array makes this throw, and the catch then hides the widget.
			JSONObject destination = destinations.getJSONObject(currentSelection);

			String name = destination.optString("resortName", "");
			((TextView) findViewById(R.id.skiInfoLabel)).setText(name);
			((TextView) minimizedView.findViewById(R.id.skiInfoLabel)).setText(name);

			String detail = getContext().getString(R.string.upper_depth) + ": "
					+ destination.optString(SkiInfoPagerActivity.UPPER_DEPTH, "") + " cm";
			// A non-empty condition is placed in front, giving "<condition>, <depth label>: 80
			// cm"; otherwise only the depth line is shown.
			String condition = snowConditionAsString(getContext(), destination);
			if (condition.length() > 0) {
				detail = condition + ", " + detail;
			}
			((TextView) findViewById(R.id.skiInfoDetailLabel)).setText(detail);

			setLogo(provider, destination.optString(SkiInfoPagerActivity.LOGO, ""),
					(ImageView) findViewById(R.id.skiInfoImage));
			setLogo(provider, destination.optString(SkiInfoPagerActivity.LOGO, ""),
					(ImageView) minimizedView.findViewById(R.id.skiInfoImage));

			this.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "Could not load ski report", e);
			this.setVisibility(View.GONE);
		}
	}

	private void setLogo(DataProvider provider, String logo, ImageView view) {
		// The snowflake image is used when the logo is not available or its URI cannot be
		// resolved.
		if (provider.available(logo)) {
			try {
				view.setImageURI(provider.getUri(logo));
				return;
			} catch (IOException e) {
				Log.e(TAG, "Could not set destination logo", e);
			}
		}
		view.setImageResource(R.drawable.snowflake);
	}

	/**
	 * The destination's snow condition: either plain text, or an object of texts by locale, read
	 * like the report's attribution texts (database locale, then the fallback language). "" when
	 * absent.
	 */
	public static String snowConditionAsString(Context context, JSONObject destination) {
		JSONObject texts = destination.optJSONObject(SNOW_CONDITION);
		if (texts == null) {
			return destination.optString(SNOW_CONDITION, "");
		}
		// Passing null as the default separates a missing locale entry from an empty text, so only
		// a missing entry falls back.
		String text = texts.optString(DBContentProvider.getDatabasLocale(), null);
		if (text == null) {
			// If the fallback language is missing too, optString returns an empty string.
			text = texts.optString(Configuration.getInstance(context).getFallbackLanguage());
		}
		return text;
	}
}
