/*
 * Hosts the events tab's screens as a stack of views. onCreate starts the calendar or list
 * activity and pushes its view, replaceView pushes more views, and back pops one. The static group
 * field lets child activities reach the current instance.
 */
package se.norrotec.mobil;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import se.norrotec.mobil.config.TabConfiguration;

public class EventGroup extends ActivityGroup {

	public static EventGroup group;
	private ArrayList<View> viewhistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
	        
	   	viewhistory = new ArrayList<View>();
      	group = this;
      	
      	viewhistory.clear();
		
      	// The tab configuration chooses between the calendar screen and the plain list.
      	boolean event_calendar = TabConfiguration.getConfiguration(this).eventsShowCalendar();
		
      	Intent i;
		if (event_calendar) {
			i = new Intent(this, EventCalendarActivity.class);
		} else {
			i = new Intent(this, EventActivity.class);
		}
        View view = group.getLocalActivityManager().startActivity("Event", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        replaceView(view);
   }

	public void replaceView(View view) {
		viewhistory.add(view);
		setContentView(view);
	}

	public void back() {
		// With more than one view, the top one is dropped and the one before it shown again. With
		// only the first view left, the parent's tab host switches to the first tab, so this group
		// has to be hosted by a TabActivity.
		if(viewhistory.size()>1) {
			viewhistory.remove(viewhistory.size()-1);
			setContentView(viewhistory.get(viewhistory.size()-1));
		} else {
			TabActivity tabAct = (TabActivity) getParent();
			tabAct.getTabHost().setCurrentTab(0);
		}
	}
	
	public int viewHistorySize() {
		return viewhistory.size();
	}
	
	@Override
	public void onBackPressed() {
		group.back();
	}
}
