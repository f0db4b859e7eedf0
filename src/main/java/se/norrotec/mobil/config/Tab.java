/*
 * Turns one JSON object from the tab configuration into a tab for an Android TabHost. The
 * constructor reads the Title, Class and Icon strings and resolves the title once through
 * getTabTitle. Later, icon(), tabClass() and getTag() map the stored strings to a drawable, an
 * activity class and a tab tag. getSpec feeds those results into createTabSpec, which inflates the
 * indicator view and builds the Intent that the TabHost starts for the tab. Strings that match no
 * branch fall back to the raw title, the home icon, a null class and an empty tag.
 */
package se.norrotec.mobil.config;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONObject;

import se.norrotec.mobil.AttractionActivity;
import se.norrotec.mobil.EventGroup;
import se.norrotec.mobil.MapTab;
import se.norrotec.mobil.R;
import se.norrotec.mobil.SearchActivity;

public class Tab {
  private final String title;
  private final String className;
  private final String icon;
  /**
   * Raw Title value from the JSON, kept beside title, which holds the text resolved from it.
   */
  private final String titleKey;

  /**
   * JSON keys read by the constructor; optString gives an empty string when a key is absent, so a
   * missing key does not throw here.
   */
  private static final String TITLE = "Title";
  private static final String CLASS = "Class";
  private static final String ICON = "Icon";

  /**
   * Values of the Class key that tabClass() and getTag() recognize.
   */
  public static final String CATEGORY_LIST_VIEW_CONTROLLER =
      "CategoryListViewController";
  public static final String EVENTS_VIEW_CONTROLLER = "EventsViewController";
  public static final String CALENDAR_VIEW_CONTROLLER = "CalendarViewController";
  public static final String SEARCH_VIEW_CONTROLLER = "SearchViewController";
  public static final String SEARCH_MAP_VIEW_CONTROLLER = "SearchMapViewController";

  /**
   * Tab tags; getTag() returns GUIDE, CALENDAR, SEARCH or MAP, or an empty string.
   */
  public static final String GUIDE = "Guide";
  public static final String HOME = "Home";
  public static final String CALENDAR = "Calendar";
  public static final String SEARCH = "Search";
  public static final String MAP = "Map";

  /**
   * Title keys that getTabTitle translates into string resources; any other key is shown
   * unchanged.
   */
  public static final String HOME_NAME = "TITLE_GUIDE";

  public static final String CATEGORY_TAB_NAME = "TITLE_CATEGORIES";
  public static final String EVENT_TAB_NAME = "TITLE_EVENTS";
  public static final String WHATS_ON_TAB_NAME = "TITLE_WHATS_ON";
  public static final String SEARCH_TAB_NAME = "TITLE_SEARCH";
  public static final String SEARCH_MAP_TAB_NAME = "TITLE_NEARBY";

  public Tab(Context context, JSONObject config) {
    super();
    this.titleKey = config.optString( TITLE );
    // Resolved once at construction with this context's resources.
    this.title = getTabTitle( context, this.titleKey );
    this.className = config.optString( CLASS );
    this.icon = config.optString( ICON );
  }

  public String getTitle() {
    return title;
  }

  public String getClassName() {
      return this.className;
  }

  /**
   * Maps a title key to its string resource, so "TITLE_SEARCH" gives R.string.title_search. An
   * unknown key such as "Offers" is returned as is, which lets the JSON also hold a literal title.
   */
  public static String getTabTitle(Context context, String titleKey) {
      if ( CATEGORY_TAB_NAME.equals( titleKey ) ){
	  return context.getResources().getString( R.string.title_categories );
      }
      else if ( EVENT_TAB_NAME.equals( titleKey ) ){
	  return context.getResources().getString( R.string.title_events );
      }
      else if ( HOME_NAME.equals( titleKey ) ){
	  return context.getResources().getString( R.string.title_guide );
      }
      else if ( SEARCH_MAP_TAB_NAME.equals( titleKey )){
	  return context.getResources().getString( R.string.title_nearby );
      }
      else if ( SEARCH_TAB_NAME.equals( titleKey )){
	  return context.getResources().getString( R.string.title_search );
      }
      else if ( WHATS_ON_TAB_NAME.equals( titleKey ) ){
	  return context.getResources().getString( R.string.title_whats_on );
      }
      return titleKey;
  }

  /**
   * Maps the Icon file name to a bundled drawable, so "radar.png" gives R.drawable.closeby_tab.
   * Any other name, including an empty one, gives home_tab.
   */
  public int icon() {
    if ( "signpost.png".equals( this.icon ) )
      return R.drawable.attraction_tab;
    else if ( "calendar.png".equals( this.icon ) )
      return R.drawable.current_tab;
    else if ( "magnify.png".equals( this.icon ) )
      return R.drawable.search_tab;
    else if ( "radar.png".equals( this.icon ) )
      return R.drawable.closeby_tab;
    return R.drawable.home_tab;
  }

  /**
   * Activity started by the tab; EventsViewController and CalendarViewController both map to
   * EventGroup. Unrecognized class names give null.
   */
  public Class<?> tabClass() {
    if ( CATEGORY_LIST_VIEW_CONTROLLER.equals( this.className ) )
      return AttractionActivity.class;
    else if ( EVENTS_VIEW_CONTROLLER.equals( this.className ) || CALENDAR_VIEW_CONTROLLER.equals( this.className ) )
      return EventGroup.class;
    else if ( SEARCH_VIEW_CONTROLLER.equals( this.className ) )
      return SearchActivity.class;
    else if ( SEARCH_MAP_VIEW_CONTROLLER.equals( this.className ) )
      return MapTab.class;
    return null;
  }

  /**
   * Builds a TabSpec whose indicator is a tab_indicator layout showing title and iconResId, and
   * whose content is an explicit Intent for classType.
   */
  public static TabHost.TabSpec createTabSpec(Context context,
					      TabHost tabHost,
					      TabWidget tabWidget,
					      String title,
					      String tag,
					      int iconResId,
					      Class<?> classType) {
    TabHost.TabSpec tabSpec = tabHost.newTabSpec( tag );
    // Inflated against tabWidget with attachToRoot false, so the layout params come from the
    // widget but the view is not added to it here.
    View indicator = LayoutInflater.from( context )
      .inflate( R.layout.tab_indicator,
		tabWidget,
		false );

    TextView titleTextView = (TextView) indicator.findViewById( R.id.title );
    ImageView iconImageView = (ImageView) indicator.findViewById( R.id.icon );

    titleTextView.setText( title );
    iconImageView.setImageResource( iconResId );

    Intent tabContent = new Intent()
      .setClass( context, classType );

    tabSpec.setIndicator( indicator );
    tabSpec.setContent( tabContent );
    return tabSpec;
  }

 /**
  * Uses the same class-name mapping as tabClass(), so events and calendar tabs both get CALENDAR
  * and unknown names get an empty string.
  */
 private String getTag() {
   if ( CATEGORY_LIST_VIEW_CONTROLLER.equals( this.className ) )
     return GUIDE;
   else if ( EVENTS_VIEW_CONTROLLER.equals( this.className ) || CALENDAR_VIEW_CONTROLLER.equals( this.className ) )
     return CALENDAR;
   else if ( SEARCH_VIEW_CONTROLLER.equals( this.className ) )
     return Tab.SEARCH;
   else if ( SEARCH_MAP_VIEW_CONTROLLER.equals( this.className ) )
     return Tab.MAP;
   else
     return "";
  }

 /**
  * Combines this tab's resolved title, tag, icon and activity class into one spec.
  */
 public TabHost.TabSpec getSpec( Context context, TabHost tabHost, TabWidget tabWidget ){
   return createTabSpec( context, tabHost, tabWidget, this.getTitle(), this.getTag(), this.icon(), this.tabClass() );
  }

}
