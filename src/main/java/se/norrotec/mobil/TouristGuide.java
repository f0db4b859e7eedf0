/*
 * Builds a tabbed main screen with a fixed Home tab first, then one tab per entry from
 * TabConfiguration, each widened to an equal share of the screen width. Every tab switch is
 * recorded through StatsRegister under SHOW_TAB with the tab id. On each resume it runs the popup
 * and sync checks and starts a background category query, unless one is already running. The
 * updatingCategories flag, which UpdateCategories sets before its work and clears after it, keeps
 * a second query from starting.
 */
package se.norrotec.mobil;

import android.app.TabActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TabHost;

import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.TabConfiguration;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.SyncStart;
import se.lanteno.dynapp.statistics.StatsRegister;

@SuppressWarnings("deprecation")
public class TouristGuide extends TabActivity {

    public static final String SHOW_TAB = "show-tab";

    public static final boolean LOG_ERROR = true;
    public static final boolean LOG_WARN = true;
    public static final boolean LOG_DEBUG = true;
	public static final boolean STACKTRACE = false;

	private static final String TAG = TouristGuide.class.getSimpleName();
	/**
	 * Set for the whole life of an UpdateCategories task, so repeated resumes never start a second
	 * category fetch alongside a running one.
	 */
	private boolean updatingCategories = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		generateTabs();
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				StatsRegister.getInstance(TouristGuide.this)
						.registerActionNow(SHOW_TAB, tabId);
            }
        });
	}
	
	private void generateTabs() {
		TabHost tabHost = getTabHost();
		// The width is read before any tab exists, so it is divided evenly among all tabs added
		// below.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		tabHost.addTab(Tab.createTabSpec(this, getTabHost(), getTabWidget(),
				getString(R.string.tab_home), "Home", R.drawable.home_tab,
				HomeActivity.class));

		TabConfiguration tabConfiguration = TabConfiguration
				.getConfiguration(this);
		for (Tab tab : tabConfiguration.getTabs()) {
			tabHost.addTab(tab.getSpec(this, getTabHost(), getTabWidget()));
		}	

        // The count includes Home plus the configured tabs, so it is at least 1. Integer division
        // drops the remainder: 481 px over 4 tabs gives 120 px each, leaving 1 px unused.
        final int num_tabs = tabHost.getTabWidget().getChildCount();
        final int tabWidth = screenWidth
                / num_tabs;

        for (int i = 0; i < num_tabs; i++) {

            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = tabWidth;
            tabHost.getTabWidget().getChildAt(i)
                    .setBackgroundResource(R.drawable.tab_background);
        }


		// Set Home in focus
		tabHost.setCurrentTab(0);
	}

    @Override
    protected void onResume() {
        super.onResume();

        PopupNotification.checkAndShow(this);
        SyncStart.checkMaybe(this);

        // onResume can run many times while one fetch is still in progress, for example after a
        // quick pause and resume.
        if(!updatingCategories){
            new UpdateCategories().execute();
        }

    }

    @Override
	protected void onPause() {
		super.onPause();
	}

    private class UpdateCategories extends AsyncTask<Void, String, Void>{

        @Override
        protected Void doInBackground(Void... arg0) {
            Restful_query restClient = new Restful_query(getApplicationContext());
            restClient.queryCategories();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, the same thread as onResume, so the flag is
            // already set before any later resume checks it.
            updatingCategories = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            updatingCategories = false;
            super.onPostExecute(result);
        }
    }

}
