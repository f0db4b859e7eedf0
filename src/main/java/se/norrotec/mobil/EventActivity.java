/*
 * Shows events as a sectioned list. A background Downloader fetches products, addSections groups
 * them under day headings for one month and can add month rows, and EventListAdapter displays the
 * result. The startingTime extra sets the mode: zero means the list starts today from live
 * content, and any other value is the start of a month, for which the query is told to use offline
 * content. Tapping a product opens its detail screen, while tapping a month row starts another
 * instance of this activity for that month inside EventGroup's view history. onResume reloads at
 * most once an hour after a successful load, and a map button appears when a listed product has a
 * latitude.
 */
package se.norrotec.mobil;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;
import se.norrotec.restful.Restful_query;

public class EventActivity extends ListActivity {
	
	private Downloader dl;
	private EventListAdapter adapter;
	private ListView listView;
	private TextView emptyListText;
	private View progress;
	private View mapButton;
	/**
	 * The last list shown, kept so the map button's listener can collect products with coordinates
	 * from it.
	 */
	public ArrayList<Object> objects;
	/**
	 * Zero for the list that starts today; otherwise the millisecond time of the month this
	 * instance shows.
	 */
	private long listStartingTime = 0;
    private static final String STARTING_TIME = "startingTime";
    /**
     * Time in ms of the last non-empty load, which onResume compares against. It starts at 0, so
     * the first resume always loads.
     */
    private long recivedTime;
    private SharedPreferences settings;
    private View actionBarDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.eventactivity);
        
        Bundle extra = getIntent().getExtras();
		if(extra!= null){
			// Bundle.getLong gives 0 for a missing key, so an intent without the extra opens the
			// today list.
			listStartingTime = extra.getLong(STARTING_TIME); 
		}
        
		progress = findViewById(R.id.progress_layout);
        listView = (ListView) findViewById(android.R.id.list);
        emptyListText = (TextView) findViewById(android.R.id.empty);
        
        View rootLayout = findViewById(R.id.root_layout);
        View actionBar = findViewById(R.id.action_title_bar);
        TextView progress_text = (TextView) findViewById(R.id.progress_text);
        TextView actionBarTitle = (TextView) findViewById(R.id.action_title_text);

        float dpi = getResources().getDisplayMetrics().density;
		
		Theme theme = Theme.getInstance(this);
		
		listView.setDivider(theme.getColorDrawable("tableSeparator", Color.BLACK));
		listView.setDividerHeight((int)(1*dpi));

		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(Orientation.TOP_BOTTOM));
		actionBar.setBackgroundDrawable(theme.getBarGradient(Orientation.TOP_BOTTOM));

		int textColor = theme.getColor("tableText", Color.BLACK);
		progress_text.setTextColor(textColor);
		emptyListText.setTextColor(textColor);
		
		actionBarTitle.setText(Tab.getTabTitle(this, "TITLE_EVENTS"));
		
		mapButton = findViewById(R.id.action_title_mapbutton);
		actionBarDivider = findViewById(R.id.action_title_divider);
		// Both stay hidden until onPostExecute finds a product with coordinates.
		mapButton.setVisibility(View.GONE);
		actionBarDivider.setVisibility(View.GONE);
        
		recivedTime = 0;
        // The task is only created here and is started in onResume, which runs after onCreate.
        dl = new Downloader();
        
    }
    
	@Override
	protected void onResume() {
		super.onResume();

        Calendar cal = Calendar.getInstance();
        // 60*60*1000 is 3,600,000 ms, one hour. While recivedTime is 0 the difference is the whole
        // epoch time, so a load starts; coming back within an hour of a load keeps the current
        // list.
        if(cal.getTimeInMillis() - recivedTime > 60*60*1000) {
			// An AsyncTask can execute only once. A pending task is started as it is, a finished
			// or cancelled one is replaced by a new Downloader, and one still running is left
			// alone.
			if(dl.getStatus() == AsyncTask.Status.PENDING) {
				if(listStartingTime == 0){
					dl.useOfflineContent(false);
					dl.execute(new Date().getTime());
				}else{
					dl.useOfflineContent(true);
					dl.execute(listStartingTime);
				}
			} else {
				if(dl.getStatus() == AsyncTask.Status.FINISHED || dl.isCancelled()) {
					dl = new Downloader();
					if(listStartingTime == 0){
						dl.useOfflineContent(false);
						dl.execute(new Date().getTime());
					}else{
						dl.useOfflineContent(true);
						dl.execute(listStartingTime);
					}
				}
			}
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only products and month rows (Date items) react; String day headings do nothing.
		if(adapter.getItem(position) instanceof Product){
			int productId = ((Product)adapter.getItem(position)).productID;
			Intent intent = new Intent().setClass(this, ProductActivity.class);
            intent.putExtra("productID", productId);
			startActivity(intent);
		}else if(adapter.getItem(position) instanceof Date){
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) adapter.getItem(position));
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			// Clearing and then setting day 1 gives midnight on the first of the month. For
			// example, a row for the 15th of a month opens the list at 00:00 on the 1st of that
			// month.
			cal.clear();
			cal.set(year, month, 1);
			
			long starttime = cal.getTime().getTime();
			Intent i = new Intent(this, EventActivity.class);
			i.putExtra(STARTING_TIME, starttime);
			// The new instance is started under the same id in EventGroup's activity manager.
			// replaceView pushes its view so that back() can return to this one.
			View view = EventGroup.group.getLocalActivityManager().startActivity("Event", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			EventGroup.group.replaceView(view); 
		}
	
	}
	
	@Override
	public void onBackPressed() {
		// Hands back to the group, so it pops its view history instead of this activity finishing.
		EventGroup.group.back();
	}
  
    private boolean containsGeoData(ArrayList<Object> list) {
    	boolean result = false;
    	for (Object o : list){
    		if(o instanceof Product){
    			Product p = (Product) o;
    			if(!Double.isNaN(p.latitude)){
    				result = true;
    				break;
    			}
    		}
    	}
    	return result;
    }
	
	// Groups the products into day sections from listStartingTime (or today), followed by the coming months
	private ArrayList<Object> addSections(ArrayList<Product> products ){
		// filterProductsByPeriod removes matched products from the list passed in. As a result
		// each product appears only under the first day it matches, and the caller's list loses
		// them.
		ArrayList<Object> sectionedList = new ArrayList<Object>();
		
		Date startDate;
		if(listStartingTime!=0) {
			startDate = new Date(listStartingTime);
		} else {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.clear();
			cal.set(year, month, day);
			// Clear then set leaves the time at local midnight, so the day windows below start on
			// day boundaries.
			startDate = cal.getTime();
		}
		
		if(products.size()!=0){
	
			SimpleDateFormat dateFormater = new SimpleDateFormat("d MMMM yyyy");
			Calendar cal = Calendar.getInstance();
			
			int today = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			
			cal.setTime(startDate);
			int currentMonth = cal.get(Calendar.MONTH);
			// getMaximum is the largest day that any month can have. In practice, the loop ends
			// when the calendar moves into the next month.
			int lastDay = cal.getMaximum(Calendar.DAY_OF_MONTH);

			Long currentDate;
			Long endDate;
			do{
				// The window for one day runs from midnight to one millisecond before the next
				// midnight. The code finds it by stepping a day forward and then back again.
				currentDate = cal.getTime().getTime();
				cal.add(Calendar.DATE, +1);
				endDate = cal.getTime().getTime() - 1;
				cal.add(Calendar.DATE, -1);
				
				ArrayList<Product> filtered = filterProductsByPeriod(products, currentDate, endDate, true);
				if(filtered.size()>0){
					
					// The heading is the today string when the calendar day matches today's day
					// and month. If stepping back one day lands on today, the calendar day is
					// tomorrow. Otherwise the date is formatted with the d MMMM yyyy pattern. The
					// calendar is restored before moving on.
					String title = null;
					if(cal.get(Calendar.DAY_OF_MONTH) == today && cal.get(Calendar.MONTH) == month)
						title = getResources().getString(R.string.events_today);
					cal.add(Calendar.DATE, -1);
					if(cal.get(Calendar.DAY_OF_MONTH) == today && cal.get(Calendar.MONTH) == month)
						title = getResources().getString(R.string.events_tomorrow);
					cal.add(Calendar.DATE, +1);
					if(title == null)
						title = dateFormater.format(cal.getTime());
					
					sectionedList.add(title);
					sectionedList.addAll(filtered);

				}
				
				cal.add(Calendar.DATE, +1);
				
			}while(cal.get(Calendar.DAY_OF_MONTH) <= lastDay && currentMonth == cal.get(Calendar.MONTH));
			
			// Only the today list gets month rows: five Date items, each one month further from
			// startDate. The month view gets none.
			if(listStartingTime == 0) {
				cal.setTime(startDate);
				for(int i=0; i<5; i++){
					cal.add(Calendar.MONTH, 1);
					sectionedList.add(cal.getTime());
				}
			}
			return sectionedList;
		}
		
		// With no products, the today list still offers the five month rows, and the month view
		// gives an empty list.
		if(listStartingTime == 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			for(int i=0; i<5; i++){
				calendar.add(Calendar.MONTH, 1);
				sectionedList.add(calendar.getTime());
			}
		}
		return sectionedList;
	}

	/**
	 * Returns the products with a schedule that falls in [start, end], each only once. It also
	 * removes them from products, so later windows don't list them again.
	 */
	private ArrayList<Product> filterProductsByPeriod(ArrayList<Product> products, long start, long end, boolean checkSpanning){
		
		ArrayList<Product> filtered = new ArrayList<Product>();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for(Product p : products){
			for(Schedule s : p.schedule){
				// Dates parse to local midnight. A schedule whose dates don't parse as yyyy-MM-dd
				// is skipped.
				try {
					long fromdate = sdf.parse(s.fromdate).getTime();
					long todate = sdf.parse(s.todate).getTime();
									
					// With checkSpanning set, a schedule matches if it ends inside the window or
					// runs from before the window to its end or later. Otherwise it matches if it
					// starts inside the window. For example, in the window for the 10th, a
					// schedule from the 2nd to the 20th has todate >= end and fromdate < start, so
					// it matches.
					if(checkSpanning && ((todate<end && todate>=start) || (todate>=end && fromdate<start))){ 
						if(!filtered.contains(p))
							filtered.add(p);
					}else{
						if(start <= fromdate && fromdate < end){
							if(!filtered.contains(p)){
								filtered.add(p);
							}
						}
					}
				} catch (ParseException e) {
				}
			}
		}
		products.removeAll(filtered);
		return filtered;
	}
	
	private class Downloader extends AsyncTask<Long, Void, ArrayList<Object>> {
		
		/**
		 * Passed through to queryEvents; it is true for the month view.
		 */
		private Boolean useOfflineContent = false;

		public void useOfflineContent(Boolean useOfflineContent) {
			this.useOfflineContent = useOfflineContent;
		}
		
		@Override
		protected void onPreExecute() {
			emptyListText.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Object> doInBackground( Long... time) {
			Restful_query query = new Restful_query(getBaseContext());
			ArrayList<Product> unSectiondList = query.queryEvents(useOfflineContent, false, time[0],0,0);
			
			// If the query returns nothing, the month view cancels, so onCancelled can keep an
			// earlier list. The today list goes on with an empty list so that it still shows its
			// month rows.
			if(unSectiondList==null){
				if(listStartingTime>0){
					cancel(false);
					return null;
				}
				unSectiondList = new ArrayList<Product>();
			}
			return addSections(unSectiondList);
		}

		@Override
		protected void onCancelled() {
			progress.setVisibility(View.GONE);
			// Shows the earlier list if one was loaded; otherwise shows the no-results text.
			if(adapter != null && adapter.getCount()>0) {
				listView.setVisibility(View.VISIBLE);
			} else {
				emptyListText.setText(R.string.no_results);
				emptyListText.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<Object> sectionedList){
			if(isCancelled()){
				onCancelled();
			}else{
				progress.setVisibility(View.GONE);
				
				if(sectionedList.size() == 0) {
					emptyListText.setText(R.string.no_results);
					emptyListText.setVisibility(View.VISIBLE);
				} else {
					Calendar cal = Calendar.getInstance();
					// Only a non-empty result records the time, so an empty result is fetched
					// again on the next resume.
					recivedTime = cal.getTimeInMillis();

					listView.setVisibility(View.VISIBLE);
					adapter = new EventListAdapter(getBaseContext(), R.layout.event_list_section_header, sectionedList);
					setListAdapter(adapter);
					// The map listener reads objects when it is clicked, so the field holds
					// whatever list was shown last.
					objects = sectionedList;
					// The map button is shown only when at least one product has a latitude that
					// is not NaN.
					if(containsGeoData(sectionedList)){
						mapButton.setVisibility(View.VISIBLE);
						actionBarDivider.setVisibility(View.VISIBLE);
						mapButton.setOnClickListener(new OnClickListener() {
						
							@Override
							public void onClick(View v) {
								ArrayList<Product> arr = new ArrayList<Product>();
								for(Object o : objects){
									if(o instanceof Product){
										Product p = (Product) o;
										if(!Double.isNaN(p.latitude)){
											arr.add(p);
										}
									}
								}
								Intent i = new Intent(getBaseContext(), ProductMap.class);
								// Only products with a latitude are passed to the map, as the
								// products extra.
								i.putExtra("products", arr);
								startActivity(i);
							}
						});
					}
				}
			}
		}
		
	}
	    
}
