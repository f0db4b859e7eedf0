/*
 * Shows the attraction list in a themed container: the root layout gets a vertical gradient in the
 * theme's background colours, and on first creation an AttractionListFragment is added with the
 * intent's extras as its arguments. Back pops the fragment back stack when it has entries and
 * otherwise switches the parent tab host to its first tab.
 */
package se.norrotec.mobil;

import android.app.TabActivity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import se.norrotec.mobil.config.Theme;

public class AttractionActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attractionactivity);
		
		View layout = findViewById(R.id.root_layout);
		Theme theme = Theme.getInstance(this);
		// Each gradient colour falls back to white when the theme lacks it.
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { theme.getColor("backgroundGradientStart", Color.WHITE),
				theme.getColor("backgroundGradientEnd", Color.WHITE)});
		layout.setBackgroundDrawable(gd);
				
		// Created anew from saved state, the activity gets its fragments back from the manager.
		if(savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			AttractionListFragment fragment = new AttractionListFragment();
			fragment.setArguments(getIntent().getExtras());
			transaction.add(R.id.fragment_holder, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			// The cast requires this activity to run inside a TabActivity.
			TabActivity tabAct = (TabActivity) getParent();
			tabAct.getTabHost().setCurrentTab(0);
		}
	}

}
