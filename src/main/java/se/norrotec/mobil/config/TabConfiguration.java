/*
 * Loads the tab list from the static-tabs.json asset into Tab objects and shares one instance
 * through getConfiguration. The constructor turns each array element into a Tab, in array order.
 * Any failure is logged, and the tabs parsed before it stay in the list.
 */
package se.norrotec.mobil.config;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TabConfiguration {
  private final List<Tab> tabs = new ArrayList<Tab>();
  private static final String FILE_PATH = "static-tabs.json";
  private static final String TAG = TabConfiguration.class.getSimpleName();
  private static TabConfiguration instance = null;

  public TabConfiguration( Context context ) {
    super();
    try {
      JSONArray config = new JSONArray( AssetsUtil.readAssetString(
          context, FILE_PATH ) );
      for ( int i = 0; i < config.length(); i++ ) {
        Tab aTab = new Tab( context, config.getJSONObject( i ) );
        this.tabs.add( aTab );
      }
    }
    catch ( Exception e ) {
      Log.e( TAG, "Failed to load tab config", e );
    }
  }

  public static TabConfiguration getConfiguration( Context context ) {
    if ( instance == null )
      instance = new TabConfiguration( context );
    return instance;
  }

  /**
   * Returns false as soon as any tab uses EventsViewController, and true otherwise, including when
   * no tabs loaded.
   */
  public boolean eventsShowCalendar(){
      for ( Tab aTab : this.tabs ) {
	  if ( Tab.EVENTS_VIEW_CONTROLLER.equals( aTab.getClassName() ) ){
	    return false;
	  }
      }
      return true;
  }

  public List<Tab> getTabs() {
    return tabs;
  }

}
