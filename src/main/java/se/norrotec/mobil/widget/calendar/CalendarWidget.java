/*
 * Shows one product's name and its next scheduled date, and stays hidden until a product arrives.
 * updateWidget starts a background task unless one is already running. The task first publishes a
 * locally queried product, then returns a remotely queried one. Each non-null result goes through
 * setProduct, which fills the full and minimized views and makes the widget visible. Touching
 * either view records a statistics action and opens the product's page. The downloader field is
 * what stops tasks from overlapping; it is cleared when the task finishes or is cancelled.
 */
package se.norrotec.mobil.widget.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.widget.Widget;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.statistics.StatsRegister;

/**
 * @brief The calendar widget. It shows when the next event occurs.
 * 
 */
public class CalendarWidget extends Widget {
	
	private static final String TAG = CalendarWidget.class.getSimpleName();
	
	private Product product;
	/**
	 * Non-null only while a download task is running; downloadCalendarData checks it, so calls
	 * made while a task is running start nothing.
	 */
	private DownloadCalendarDataTask downloader = null;
	
	@Override
	public String getWidgetTag() {
		return TAG;
	}
	
	private OnTouchListener touchCalendarListener = new OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	    	// Only ACTION_UP records the tap and opens the activity, so one touch launches it once
	    	// rather than once per down and move event.
	    	if(event.getAction() == MotionEvent.ACTION_UP) {
	    		// Register tap on widget
	    		StatsRegister.getInstance(getContext()).registerActionNow("widget-Calendar", "" + product.productID);
	    		
				Intent intent = new Intent().setClass(getContext(), ProductActivity.class);
				intent.putExtra("productID", product.productID);
				getContext().startActivity(intent);
	    	}
	    	// Hands the event to the view's own touch handling. Because the widget is set
	    	// clickable, that normally reports the event as consumed, so later events of the same
	    	// gesture, including ACTION_UP, keep reaching this listener.
	    	return CalendarWidget.this.onTouchEvent(event);
	    }
	};
	
	public CalendarWidget(Context context, ViewGroup miniContainer) {
		super(context);
		// initialize inflates both layouts; themeWidget and updateViews look up labels in them, so
		// it must run before any update.
		initialize(miniContainer);
	}
	
	/**
	 * Needs minimizedView to be inflated already, which is why initialize calls it only after both
	 * inflations. Colors fall back to black when the theme has no entry.
	 */
	private void themeWidget() {
		TextView mainLabel = (TextView)findViewById(R.id.calendarLabel);
		TextView optionalLabel = (TextView)findViewById(R.id.calendarDateLabel);


		mainLabel.setTextColor(theme.getColor("tableText", Color.BLACK));
		optionalLabel.setTextColor(theme.getColor("title", Color.BLACK));
		
		TextView label = (TextView)minimizedView.findViewById(R.id.calendarLabel);
		label.setTextColor(theme.getColor("tableText", Color.BLACK));

	}
	
	private void initialize(ViewGroup miniContainer) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Attaches the full layout directly to this view, so findViewById on this finds its
		// labels.
		inflater.inflate(R.layout.calendarwidget, this, true);
		
		// The container is used only for layout parameters and the view is not attached; whoever
		// owns the container must add minimizedView.
		this.minimizedView = inflater.inflate(R.layout.calendarwidgetminimized, miniContainer, false);
		
		this.setFocusable(true);
		this.setClickable(true);
		// Stays hidden until setProduct receives a non-null product.
		this.setVisibility(View.GONE);
		
		themeWidget();
		this.setOnTouchListener(touchCalendarListener);
		minimizedView.setOnTouchListener(touchCalendarListener);
	}
	
	
	@Override
	public void updateWidget() {
		downloadCalendarData();
	}
	
	private void downloadCalendarData() {
		
		// A second updateWidget while a download is in flight is ignored rather than queued.
		if(downloader == null) {
			downloader = new DownloadCalendarDataTask();
			downloader.execute();
		}
		
	}
	
	/**
	 * Should only be called from the UI thread
	 */
	private void updateViews() {
		setTextInTextView((TextView)findViewById(R.id.calendarLabel));
		setDateInTextView((TextView)findViewById(R.id.calendarDateLabel));
		setMonthInTextView((TextView)findViewById(R.id.calendarMonthLabel));
		setDayInTextView((TextView)findViewById(R.id.calendarDayLabel));
		
		setMonthInTextView((TextView)minimizedView.findViewById(R.id.calendarMonthLabel));
		setDayInTextView((TextView)minimizedView.findViewById(R.id.calendarDayLabel));
		
		setTextInTextView((TextView)minimizedView.findViewById(R.id.calendarLabel));
	}
	
	/**
	 * Called on the UI thread from the task's progress and post-execute callbacks. A null product
	 * hides the widget but leaves the old texts in place.
	 */
	void setProduct(Product p) {
		this.product = p;
		
		if(this.product != null) {
			updateViews();
				
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}
	
	
	private void setTextInTextView(TextView view) {
		if(product != null) {
			view.setText(product.name);
		}
	}
	
	/**
	 * Writes the first schedule, in getRelevantSchedule order, whose end date, or start date when
	 * there is no end date, is today or later. A schedule whose start equals its end prints one
	 * date; otherwise it prints "from - to".
	 */
	private void setDateInTextView(TextView view) {
		if(product != null) {
			// Get todays date as millis since the epoch.
			Calendar cal = Calendar.getInstance(); 
			int day = cal.get(Calendar.DAY_OF_YEAR);
			int year = cal.get(Calendar.YEAR);
			// clear() drops the time-of-day fields, so today becomes midnight at the start of the
			// current day in the default time zone.
			cal.clear();
			
			cal.set(Calendar.DAY_OF_YEAR, day);
			cal.set(Calendar.YEAR, year);
			Long today = cal.getTimeInMillis();
			
			String dateString = "";
			for(Schedule schedule : product.getRelevantSchedule()) {
				try {
					String pattern = "yyyy-MM-dd";
					// Parses in the default time zone, as the Calendar above does, so a parsed
					// date and today are both midnights and compare directly.
					SimpleDateFormat formatter = new SimpleDateFormat(pattern);
					
					// Figure out if we print dates or just a single date.
					if(schedule.fromdate!= null && schedule.todate != null) {	
						// If the todate is earlier than today, just continue to the next schedule item.
						Date date = formatter.parse(schedule.todate);
						// Strict less-than keeps a schedule that ends today, because its parsed
						// time equals today.
						if(date.getTime() < today)
							continue;

						if(dateString.length() > 0) {
							dateString += ", ";
						}
						
						if(schedule.fromdate.equals(schedule.todate)) {
							dateString += schedule.fromdate;
						} else {
							dateString += schedule.fromdate + " - " + schedule.todate;
						}
						
					} else if(schedule.fromdate != null){
						// If fromdate is earlier than today, discard this schedule item.
						Date date = formatter.parse(schedule.fromdate);
						// A start-only schedule is dropped only when it starts before today.
						if(date.getTime() < today)
							continue;

						if(dateString.length() > 0) {
							dateString += ", ";
						}
						
						dateString += schedule.fromdate;
					} else {
						// Schedules with no start date are skipped.
						continue;
					}
					
				} catch(ParseException e) {
					// An unparseable date skips only that schedule; the loop goes on with the next
					// one.
					continue;
				}
				// If we reach here we have found a schedule to add.
				break;
			}
			
			// Stays an empty string when no schedule qualifies, which clears the label.
			view.setText(dateString);
		}
	}
	
	

	/**
	 * Async task for downloading calendar data.
	 */
	public class DownloadCalendarDataTask extends AsyncTask<Void, Product, Product> {
		
		/**
		 * Runs on a worker thread. One query object serves both lookups: the local result goes to
		 * onProgressUpdate on the UI thread, and the remote one to onPostExecute.
		 */
		@Override
		protected Product doInBackground(Void... arg0) {
			Restful_query query = new Restful_query(getContext());
			
			// Get the local product
			publishProgress(query.queryEvent(true));
			
			// Get the remote product
			return query.queryEvent(false);
		}
		
		/**
		 * Update the views to show the local product
		 */
		protected void onProgressUpdate(Product... values) {
			Product product;

			// Guards against an empty varargs array.
			if(values != null && values.length > 0) {
				product = values[0];
			} else {
				product = null;
			}
			
			// A null local result leaves whatever is currently displayed.
			if(product != null) {
				Log.d(TAG, "Update to local product: " + product);
				
				setProduct(product);
			}
			
		}
		
		protected void onCancelled() {
			// Clearing the field lets the next updateWidget start a new task.
			downloader = null;
		}
		
		/**
		 * Update the views to show the remote product
		 */
		protected void onPostExecute(Product product) {
			// A null remote result keeps the local product that may already be shown.
			if(product != null) {
				setProduct(product);
			}

			// Cleared after the result is applied, so the next updateWidget downloads again.
			downloader = null;
		}

	}
}
