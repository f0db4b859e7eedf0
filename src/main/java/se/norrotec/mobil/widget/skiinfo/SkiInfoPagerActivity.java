/*
 * Displays a ski report read from "skireport.json" through DataProvider: a horizontal pager with
 * one header per destination, and below it either seven value rows plus a credits row or the
 * selected destination's piste map. onCreate loads the JSON first and finishes the activity if
 * that fails. With portrait requested it builds the pager, rows and a forecast/map segmented
 * control; otherwise it wires only a leave-full-screen button and shows the map. The selected
 * index, currentDestination, is set by load, updated by the page listener and saved under
 * "currentSelection". updateExpandedViewBody then refreshes the rows or the map for that index.
 */
package se.norrotec.mobil.widget.skiinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.PageIndicator;
import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBContentProvider;
import se.lanteno.dynapp.DataProvider;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SkiInfoPagerActivity extends Activity {
	
	private static final String TAG = SkiInfoPagerActivity.class.getSimpleName();
	/**
	 * Must equal the number of updateRow calls in updateExpandedViewBody, which fills indices 0
	 * through 6 with k++.
	 */
	static public final int VALUE_ROWS = 7;
	/**
	 * Rows in the order addRow created them; updateRow addresses them by that position. Filled
	 * only on the portrait path.
	 */
	private final List<View> rows = new ArrayList<View>();

	private DataProvider provider;
	private JSONObject skiReport;
	private JSONObject attribution;
	private PageIndicator pageIndicator;
	private LinearLayout expandedBody;
	private ImageView fullscreenToggle;
	private TextView mapButton;
	private TextView forecastButton;
	private ImageView mapView;
	private PhotoViewAttacher attacher;
	/**
	 * Chooses what updateExpandedViewBody refreshes: the map when true, the rows when false. Set
	 * to true on the landscape path and toggled by the segmented buttons.
	 */
	private boolean isMapShowing = false;

	
	private JSONArray destinations;
	private Theme theme;
	/**
	 * Flipped by every getBackgroundColor call, so consecutive rows and credit views alternate
	 * colors.
	 */
	private Boolean altbackground = false;
	/**
	 * Reassigned on every instantiateItem, so it holds only the most recently created page header.
	 */
	private View header; 


	/**
	 * JSON keys read from each destination object, from the report root (ACTIVE_DATE) and from its
	 * attribution object.
	 */
	static public final String OPENFLAG = "openflag";
	static public final String PROJECTED_CLOSING_DATE = "projectedClosingDate";
	static public final String SNOW_REPORTED_DATE = "snowReportedDate";
	static public final String UPPER_DEPTH = "upperDepth";
	static public final String MIDDLE_DEPTH = "middleDepth";
	static public final String LOWER_DEPTH = "lowerDepth";
	static public final String PROJECTED_OPENING_DATE = "projectedOpeningDate";
	static public final String LOGO = "logo";
	static public final String ACTIVE_DATE = "activeDate";
	static public final String PISTE_MAP = "pisteMap";
	static public final String ATTRIBUTION_TEXT = "attributionText";
	static public final String ATTRIBUTION_LOGO = "attributionLogo";
	static public final String ANDROID_ATTRIBUTION_TEXT = "androidAttributionText";
	static public final String ANDROID_ATTRIBUTION_LINK = "androidAttributionLink";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		provider = new DataProvider(this);
		
		// load must succeed before any view is set up, because the pager and body read
		// destinations and attribution.
		if (load(savedInstanceState)) {
			setContentView(R.layout.expandedskiinfo);
			expandedBody = (LinearLayout) findViewById(R.id.body);
			mapView = (ImageView) findViewById(R.id.skiInfoMapView);
			// Wraps mapView for zooming; updateExpandedViewBody calls attacher.update() after
			// swapping the image.
			attacher = new PhotoViewAttacher(mapView);
			
			
			// Compares the requested orientation, not the current screen rotation. Only this
			// branch sets theme, pageIndicator and the pager, so the landscape path must not touch
			// them.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				theme = Theme.getInstance(this);
				pageIndicator = (PageIndicator)findViewById(R.id.skiInfoPageIndicator);
				pageIndicator.setNumIndicators(destinations.length());
				skiInfoAdapter = new SkiInfoPagerAdapter();
				skiInfoPager = (ViewPager)findViewById(R.id.expandedSkiInfoPager);
				skiInfoPager.setAdapter(skiInfoAdapter);
				skiInfoPager.setOnPageChangeListener(onPageChangeListener);
				
				// Rows must exist before setCurrentItem, since a resulting onPageSelected call
				// runs updateExpandedViewBody, which indexes into rows.
				setupExpandedView();
				skiInfoPager.setCurrentItem(currentDestination);
				isMapShowing = false;
			}else {
				isMapShowing = true;
			}
			setUpButtons();
			// Fills the body explicitly for the starting destination rather than relying on a
			// page-change callback.
			updateExpandedViewBody();
					
		} else {
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save current position
		outState.putInt("currentSelection", currentDestination);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Index into destinations, shared by the pager, the body refresh and saved state.
	 */
	private int currentDestination;
	private ViewPager skiInfoPager;
	private SkiInfoPagerAdapter skiInfoAdapter;
	public OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentDestination = position;
			// During a drag, position is the leftmost visible page, so the indicator follows the
			// scroll before a page is selected.
			pageIndicator.setIndicatorsPosition(position);
			updateExpandedViewBody();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { pageIndicator.setIndicatorsPosition(position); }
		
		@Override
		public void onPageScrollStateChanged(int state) { }
	};
	
	/**
	 * Any exception (missing file, bad JSON, missing "attribution" or "destinations") is logged
	 * and returns false. Saved state wins over the intent extra, which defaults to 0: intent 2
	 * with saved 4 gives 4. The index is not range-checked here.
	 */
	private boolean load(Bundle savedInstanceState) {
		boolean isLoaded = false;
		try {
			skiReport = new JSONObject(provider.getString("skireport.json"));
			attribution = skiReport.getJSONObject("attribution");
			destinations = skiReport.getJSONArray("destinations");
			// Get current position from intent
			int destinationIndex = getIntent().getIntExtra("currentSelection", 0);

			if(savedInstanceState != null) {
				currentDestination = savedInstanceState.getInt("currentSelection", destinationIndex);
			} else {
				currentDestination = destinationIndex;
			}

			isLoaded = true;
		} catch (Exception e) {
			Log.e(TAG, "Could not load destination");
		}
		
		return isLoaded;
	}
	
	
	/**
	 * Requires i < rows.size(); rows exist only after setupExpandedView.
	 */
	private void updateRow(int i, String title, String value) {
		View row = rows.get(i);
		TextView titleView = (TextView)row.findViewById(R.id.title);
		titleView.setText(title);
		TextView valueView = (TextView)row.findViewById(R.id.value);		
		valueView.setText(value);
	}
	
	private void addRow(ViewGroup group) {
		// Inflated with attachToRoot false so the group's layout params apply; the row is added to
		// the group explicitly below.
		View row = LayoutInflater.from(this).inflate(R.layout.skiinfo_row, group, false);
        Drawable background = getBackgroundColor();
		row.setBackgroundDrawable(background);
		TextView titleView = (TextView)row.findViewById(R.id.title);
		titleView.setTextColor(theme.getColor("title", Color.BLACK));
		TextView valueView = (TextView)row.findViewById(R.id.value);		
		valueView.setTextColor(theme.getColor("tableText", Color.BLACK));
		rows.add(row);
		group.addView(row);
	}
	
	/**
	 * Builds the clickable credits view: a localized attribution text, an optional logo, a
	 * localized full-report label and the report's active date. Clicking anywhere on it runs
	 * skiInfoHandler.
	 */
	private void addAttributionRow(ViewGroup layout){
		View credits = LayoutInflater.from(this).inflate(R.layout.skiinfo_credits, layout, false);
		Drawable background = getBackgroundColor();
		credits.setBackgroundDrawable(background);
		credits.setOnClickListener(skiInfoHandler);
		TextView provided = (TextView)credits.findViewById(R.id.skiInfoProvidedByLabel);
		JSONObject attributionText = attribution.optJSONObject(ATTRIBUTION_TEXT);
		
		if (attributionText != null){
			// A null default tells a missing locale key apart from an empty value, so only a
			// missing key falls back to the configured fallback language; if that key is missing
			// too, the text becomes "".
			String attributionValue = attributionText.optString(DBContentProvider.getDatabasLocale(), null);
			if (attributionValue == null) {
				attributionValue = attributionText.optString(Configuration.getInstance(this).getFallbackLanguage());
			}
			provided.setText(attributionValue);
		}
		provided.setTextColor(theme.getColor("tableText", Color.BLACK));
		provided.setTypeface(Typeface.DEFAULT_BOLD);
		
		ImageView attributionImage = (ImageView) credits.findViewById(R.id.attributionImage);
		// optString without a default yields "" rather than null for a missing key, so
		// provider.available decides whether a logo is shown.
		String attributionItem = attribution.optString(ATTRIBUTION_LOGO);
		if  ((attributionItem != null) && provider.available(attributionItem)){
			try {
				attributionImage.setImageURI(provider.getUri(attributionItem));
			} catch (IOException e) {
				Log.e(TAG, "Could not load attribution image");
			}
		}	
		
		TextView fullSnowReport = (TextView)credits.findViewById(R.id.skiInfoFullSnowReport);		
		fullSnowReport.setTextColor(theme.getColor("title", Color.BLACK));
		JSONObject androidAttributionText = attribution.optJSONObject(ANDROID_ATTRIBUTION_TEXT);
		
		if  (androidAttributionText != null)	{
			String fullReportValue = androidAttributionText.optString(DBContentProvider.getDatabasLocale(), null);
			if (fullReportValue == null) {
				fullReportValue = androidAttributionText.optString(Configuration.getInstance(this).getFallbackLanguage());
			}
			fullSnowReport.setText(fullReportValue);
		}
		
		TextView lastUpdated = (TextView)credits.findViewById(R.id.skiInfoLastUpdated);		
		lastUpdated.setTextColor(theme.getColor("tableText", Color.BLACK));
		lastUpdated.setBackgroundDrawable(getBackgroundColor());
		// Shows "???" when the report has no ACTIVE_DATE.
		lastUpdated.setText(getString(R.string.weather_label_last_update_format, 
		    skiReport.optString(ACTIVE_DATE, "???")));
		
		layout.addView(credits);
	}
	
	/**
	 * Requires theme to be set. Background alternation starts at the alternate color: rows 0 to 6
	 * get alternate, base, alternate, base, alternate, base, alternate; the credits view gets
	 * base, and its last-updated label gets alternate.
	 */
	private void setupExpandedView() {
		View pagerLayout = this.findViewById(R.id.skiInfoPageIndicator_layout);
		pagerLayout.setBackgroundColor(theme.getColor("tableBackground", Color.WHITE));
		
		for (int i = 0; i < VALUE_ROWS; i++)
			addRow(expandedBody);

		addAttributionRow(expandedBody);		
    GradientDrawable actionBarGradient = theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM);
		View title_bar = findViewById(R.id.skiinfo_title_bar);
		View footer_bar = findViewById(R.id.skiinfo_footer_bar);		
		// Both bars share one gradient instance.
		title_bar.setBackgroundDrawable(actionBarGradient);
		footer_bar.setBackgroundDrawable(actionBarGradient);
		
		TextView titleText = (TextView) findViewById(R.id.skiinfo_title_text);
		titleText.setText(Configuration.getInstance(this).getName());
	}
	
    private void setUpButtons() {
    	// Portrait: builds the segmented control as forecast, divider and map. Width 1 with weight
    	// 1 splits the frame equally between the two buttons, while the divider keeps 1 px.
    	// Forecast starts selected, matching isMapShowing being false.
    	if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){

    		LayoutInflater inflater = LayoutInflater.from(this);
    		fullscreenToggle = (ImageView) findViewById(R.id.skiInfoEnterFullScreen);
    		OnClickListener enterFullScreenListener = new OnClickListener() {

    			@Override
    			public void onClick(View arg0) {
    				// Only requests landscape; when onCreate runs with landscape requested, it
    				// takes the map-only branch.
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			}
    		};
    		fullscreenToggle.setOnClickListener(enterFullScreenListener);
    		fullscreenToggle.setColorFilter(Color.WHITE,Mode.SRC_IN);

    		forecastButton = (TextView) inflater.inflate(R.layout.category_picker_button, null);
    		forecastButton.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 1.0f));
    		forecastButton.setText(this.getString(R.string.skiinfo_button_forecast));
    		forecastButton.setBackgroundResource(R.drawable.category_picker_button_left);
    		forecastButton.setSelected(true);
			forecastButton.setTag("forecast");

    		mapButton = (TextView) inflater.inflate(R.layout.category_picker_button, null);
    		mapButton.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 1.0f));
			mapButton.setTag("map");
    		mapButton.setText(this.getString(R.string.map_button_normal));
    		mapButton.setBackgroundResource(R.drawable.category_picker_button_right);
    		
    		View divider = inflater.inflate(R.layout.category_picker_divider, null);
    		divider.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));

    		LinearLayout pickerButtonFrame = (LinearLayout) this.findViewById(R.id.picker_button_frame);

    		pickerButtonFrame.addView(forecastButton);
    		pickerButtonFrame.addView(divider);
    		pickerButtonFrame.addView(mapButton);
    		// A tint color with alpha 153 is laid over every child background with SRC_ATOP, the
    		// divider included.
    		int textColor = theme.getColorWithAlpha("tint", Color.BLACK, 153);
    		for (int i=0;i<pickerButtonFrame.getChildCount(); i++)
    			pickerButtonFrame.getChildAt(i).getBackground().setColorFilter(textColor,Mode.SRC_ATOP);

    		// Both buttons share one listener, which tells them apart by the tags set above.
    		mapButton.setOnClickListener(segmentedListener);
    		forecastButton.setOnClickListener(segmentedListener);
    	}else {
    		// Landscape: forecastButton, mapButton and fullscreenToggle stay null, and only the
    		// map and this button are wired.
    		ImageView leaveFullScreen = (ImageView) findViewById(R.id.skiInfoLeaveFullScreen);
    		OnClickListener leaveFullScreenListener = new OnClickListener() {

    			@Override
    			public void onClick(View arg0) {
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}
    		};
    		leaveFullScreen.setOnClickListener(leaveFullScreenListener);
    	}
    }

	/**
	 * Swaps the body and the map with INVISIBLE, so the hidden one keeps its layout space. The
	 * full-screen toggle is visible only while the map is showing. The final refresh loads the map
	 * image for the current destination when switching to it.
	 */
	private OnClickListener segmentedListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if ("map".equals(v.getTag())) {
				isMapShowing = true;
				forecastButton.setSelected(false);
				mapButton.setSelected(true);
				expandedBody.setVisibility(View.INVISIBLE);
				mapView.setVisibility(View.VISIBLE);
				fullscreenToggle.setVisibility(View.VISIBLE);
			} else if ("forecast".equals(v.getTag())) {
				isMapShowing = false;
				mapButton.setSelected(false);
				forecastButton.setSelected(true);
				mapView.setVisibility(View.INVISIBLE);
				expandedBody.setVisibility(View.VISIBLE);
				fullscreenToggle.setVisibility(View.GONE);
			} else {
				Log.w("SkiInfoPagerActivity", "Unknown view clicked");
			}
			updateExpandedViewBody();
		}
	};
	
	// Alternates between the two table background colors on each call
	private Drawable getBackgroundColor() {
		altbackground = !altbackground;
		return (altbackground)?theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE):theme.getSelectableColor("tableBackground", Color.WHITE);
	}
	
	
	/**
	 * Map mode loads the destination's PISTE_MAP file and logs any failure, leaving the previous
	 * image in place. Otherwise it fills the seven rows in a fixed order. Depths get " cm" even
	 * when empty, and counts read as open/total: runsOpen 12 and numRuns 30 give "12/30", and both
	 * missing give "/". A bad index throws JSONException, which is printed.
	 */
	private void updateExpandedViewBody() {
		try {
			JSONObject currentDestinationObject = destinations.getJSONObject(currentDestination);
			int k = 0;
			if (isMapShowing){
				try {
					String mapFile = currentDestinationObject.getString(PISTE_MAP);
					mapView.setImageURI(provider.getUri(mapFile));
					attacher.update();
				} catch (Exception e) {
					Log.e(TAG, "Could not load map", e);
				}
			}else {
				updateRow(k++, 
						getString(R.string.skiinfo_snow_condition), 
						SkiInfoWidget.snowConditionAsString(this, currentDestinationObject));
				updateRow(k++, getString(R.string.skiinfo_last_snow), value(currentDestinationObject, SNOW_REPORTED_DATE));
				updateRow(k++, getString(R.string.upper_depth), value(currentDestinationObject, UPPER_DEPTH) + " cm");
				updateRow(k++, getString(R.string.middle_depth), value(currentDestinationObject, MIDDLE_DEPTH) + " cm");
				updateRow(k++, getString(R.string.lower_depth), value(currentDestinationObject, LOWER_DEPTH) + " cm");		
				updateRow(k++, getString(R.string.skiinfo_open_slopes), value(currentDestinationObject, "runsOpen") + "/" + value(currentDestinationObject, "numRuns"));
				updateRow(k++, getString(R.string.skiinfo_open_lifts), value(currentDestinationObject, "liftsOpen") + "/" + value(currentDestinationObject, "numLifts"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing key gives "", so row text never shows "null".
	 */
	private String value(JSONObject o, String s) {
		return o.optString(s, "");
	}
	
	
	/**
	 * Supplies one header page per destination. instantiateItem adds the page view to the pager
	 * and returns that same view, which is why isViewFromObject compares by identity. saveState
	 * returns null; currentDestination restores the position instead.
	 */
	private class SkiInfoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return SkiInfoPagerActivity.this.destinations.length();
		}
		
		@Override
		public int getItemPosition(Object item) {
			return super.getItemPosition(item);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = LayoutInflater.from(SkiInfoPagerActivity.this);
			header = inflater.inflate(R.layout.expandedskiinfoheader, null);
			
			header.setBackgroundColor(theme.getColor("tableBackground", Color.WHITE));
			
			ImageView headerImage = (ImageView) header.findViewById(R.id.expandedSkiInfoHeaderImage);
			try {
				JSONObject destination = destinations.getJSONObject(position);
				// A missing logo key gives "", and provider.available decides whether the logo is
				// loaded. Otherwise, or on an IOException, the snowflake drawable is shown.
				String logo = destination.optString(SkiInfoPagerActivity.LOGO, "");
				if ( provider.available(logo) ) {
					try {
						headerImage.setImageURI(provider.getUri(logo));
					} catch (IOException e) {
						Log.e(TAG, "Could not set destination logo", e);
						headerImage.setImageResource(R.drawable.snowflake); 
					}
				} else {
					Log.d(TAG, "No logo for destination");
					headerImage.setImageResource(R.drawable.snowflake); 
				}
				
				TextView headerName = (TextView) header.findViewById(R.id.expandedSkiInfoHeaderName);
				headerName.setText(destination.optString("resortName", ""));
				headerName.setTextColor(theme.getColor("title", Color.BLACK));
				
				TextView headerOpen = (TextView) header.findViewById(R.id.expandedSkiInfoHeaderOpen);
				TextView headerDate = (TextView) header.findViewById(R.id.expandedSkiInfoHeaderDate);
				
				
				headerOpen.setTypeface(Typeface.DEFAULT_BOLD);
				headerDate.setTextColor(theme.getColor("tableText", Color.BLACK));
				
				headerOpen.setText(openFlagAsString(destination));
				// Only flag 1 counts as open, so every other flag, including a missing one, shows
				// the projected opening date.
				if (isOpen(destination)) {
					headerDate.setText(getString(R.string.skiinfo_closes, destination.optString(SkiInfoPagerActivity.PROJECTED_CLOSING_DATE)));
				} else {
					headerDate.setText(getString(R.string.skiinfo_opens, destination.optString(SkiInfoPagerActivity.PROJECTED_OPENING_DATE)));
				}
				
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse destination", e);
			}
			((ViewPager)container).addView(header);
			
			return header;
		}
		
		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager)container).removeView((View)view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public void startUpdate(View arg0) { }
		
		@Override
		public void finishUpdate(View arg0) { }
		
		@Override
		public Parcelable saveState() { return null; }
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }
	}

	private boolean isOpen(JSONObject destination) {
		// A missing or non-numeric flag reads as 0, which is not open.
		return destination.optInt(SkiInfoPagerActivity.OPENFLAG, 0) == 1;
	}
	
	private String openFlagAsString(JSONObject destination) {
		
		// A default of -1 sends a missing flag to "unknown", as does any value outside 1 to 6; for
		// example, 3 shows the temporarily closed text.
		switch (destination.optInt(SkiInfoPagerActivity.OPENFLAG, -1)) {
		case 1:
			return getString(R.string.open);
		case 2:
			return getString(R.string.closed_end_of_season);
		case 3:
			return getString(R.string.temporarily_closed);
		case 4:
			return getString(R.string.weekends_only);
		case 5:
			return getString(R.string.no_report_available);
		case 6:
			return getString(R.string.permanently_closed);
		default:
			return getString(R.string.unknown);
	   	}
	}
	/**
	 * Opens the localized attribution link in a viewer. It tries the database locale first, then
	 * the configured default language, and does nothing if neither key exists or the link object
	 * is missing.
	 */
	private OnClickListener skiInfoHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject link = attribution.optJSONObject(ANDROID_ATTRIBUTION_LINK);			
			if (link == null){
				Log.w(SkiInfoPagerActivity.TAG,  "Link not an object " );
			} else	{
				String url = link.optString((DBContentProvider.getDatabasLocale()), null);
				if (url == null){
					Configuration configuration = Configuration.getInstance(SkiInfoPagerActivity.this);
					url = link.optString(configuration.getDefaultLanguage(), null);
				}
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
		}	
	};

}
