package se.norrotec.mobil;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import se.norrotec.mobil.FilterDialog.CategorySelectedCallback;
import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Event;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.statistics.StatsRegister;

public class EventCalendarActivity extends ListActivity implements CategorySelectedCallback {

	public static final String VIEW_CALENDAR = "view-calendar";

	private static final String TAG = EventCalendarActivity.class.getName();

	private static final String SELECTED_DAY = "selectedDay";
	private static final String SELECTED_MONTH = "selectedMonth";
	private static final String SELECTED_YEAR = "selectedYear";
	private static final String SELECTED_CATEGORY = "selectedCategory";
	private static final String STARTING_TIME = "startingTime";

	/**
	 * Keyed by day of month, with one list per day from startDay to the month's last day.
	 */
	protected SparseArray<ArrayList<Event>> events;
	private Downloader dl;
	private View header = null;
	private EventCalendarListAdapter adapter;
	private Date selectedDate;
	private Calendar selectedDateCalendar;
	private Drawable event_marker;
	private FrameLayout previousDateFrameLayout;
	private FilterDialog filterDialog;
	private Category selectedCategory;
	protected CategorySelectedCallback categorySelectedCallback;
	private SimpleDateFormat statsDateFormat;

	private int selectedDay;
	private int selectedMonth;
	private int selectedYear;
	private int startDay = 1; // First day used to create the event model.
	/**
	 * Time in ms when the last download finished. 0 forces a load.
	 */
	private long recivedTime;

	private OnClickListener dateChangeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DateViewHolder viewholder = (DateViewHolder) v.getTag();
			Calendar calendar = Calendar.getInstance();
			// This checks the previous selection against today before selectedDay is overwritten
			// below, so it must stay ahead of that assignment. Today's cell goes back to gray, any
			// other cell to white with black text.
			if (calendar.get(Calendar.DATE) == selectedDay && calendar.get(Calendar.MONTH) == selectedMonth
					&& calendar.get(Calendar.YEAR) == selectedYear) { // today keeps
																		// its own
																		// highlight
				previousDateFrameLayout.setBackgroundColor(Color.GRAY);
			}
			else {
				previousDateFrameLayout.setBackgroundColor(Color.WHITE);
				((DateViewHolder) previousDateFrameLayout.getTag()).dateText.setTextColor(Color.BLACK);
			}
			v.setBackgroundColor(Color.BLUE);
			viewholder.dateText.setTextColor(Color.WHITE);
			selectedDay = viewholder.day;

			/*
			 * set date to viewholder.day value.
			 */
			selectedDateCalendar.clear();
			selectedDateCalendar.set(selectedYear, selectedMonth, selectedDay);
			selectedDate = selectedDateCalendar.getTime();

			/*
			 * Register stats
			 */
			StatsRegister.getInstance(EventCalendarActivity.this).registerActionNow(VIEW_CALENDAR,
					statsDateFormat.format(selectedDate));

			/*
			 * Change frame layout to the new frame layout.
			 */
			previousDateFrameLayout = (FrameLayout) v;
			adapter = new EventCalendarListAdapter(getBaseContext(), R.layout.event_list_section_header,
					events.get(selectedDateCalendar.get(Calendar.DATE)), selectedDate);
			setListAdapter(adapter);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventcalendaractivity);

		statsDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		/*
		 * Analyse the current state, get selectedDay, selectedMonth, and
		 * selectedYear from extras or use today.
		 */
		Bundle extra = getIntent().getExtras();
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DATE);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		if (extra != null) {
			selectedDay = extra.getInt(SELECTED_DAY);
			selectedMonth = extra.getInt(SELECTED_MONTH);
			selectedYear = extra.getInt(SELECTED_YEAR);
			// In the current month a day before today is moved to today. The back and forward
			// buttons always pass day 1, so returning to the current month selects today.
			if (selectedMonth == currentMonth && selectedDay < currentDay && selectedYear == currentYear) {
				selectedDay = currentDay;
			}
			// getLong returns 0 when the extra is missing, and 0 stands for all categories here
			// and in the download query.
			Long selectedCategoryId = extra.getLong(SELECTED_CATEGORY);
			if (selectedCategoryId != 0) {
				selectedCategory = DBHandler.getInstance().getCategory(getContentResolver(), selectedCategoryId);
			}
			else {
				selectedCategory = null;
			}
		}
		else {
			selectedDay = currentDay;
			selectedMonth = currentMonth;
			selectedYear = currentYear;
		}

		/*
		 * Init selectedDate Calendar model.
		 */
		selectedDateCalendar = Calendar.getInstance();
		selectedDateCalendar.clear();
		selectedDateCalendar.set(selectedYear, selectedMonth, selectedDay);
		selectedDate = selectedDateCalendar.getTime();

		/*
		 * Hide map button
		 */
		findViewById(R.id.action_title_mapbutton).setVisibility(View.GONE);

		/*
		 * Set up filter dialog
		 */
		categorySelectedCallback = this;
		setUpFilterDialog();

		/*
		 * Set theme
		 */
		themeListView();

		/*
		 * Set Action Title to the correct date.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", LocaleUtil.getLocale());
		TextView actionBarTitle = (TextView) findViewById(R.id.action_title_text);
		actionBarTitle.setText(sdf.format(selectedDate));

		setupBackAndForwardButtons();

		/*
		 * Set up downloder. Used to get events.
		 */
		recivedTime = 0;
		dl = new Downloader();
	}

	private void setUpFilterDialog() {
		// getParent() is the activity hosting this one inside the group.
		filterDialog = new FilterDialog(getParent(), Configuration.getInstance(this).getEventCategoryId(),
				categorySelectedCallback);
		Button filterDialogButton = (Button) findViewById(R.id.filterdialog_button);
		filterDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filterDialog.show();
			}
		});
	}

	private void setupBackAndForwardButtons() {
		ImageView actionbarBack = (ImageView) findViewById(R.id.actionbarBack);
		actionbarBack.setVisibility(View.VISIBLE);
		actionbarBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels the download before this month's activity is replaced.
				if (dl != null && !dl.isCancelled()) {
					dl.cancel(true);
				}

				/*
				 * Change date to previous month. Recreate Event activity. Go to
				 * event activity.
				 */
				selectedDateCalendar.add(Calendar.MONTH, -1);
				Intent i = new Intent(getApplicationContext(), EventCalendarActivity.class);
				i.putExtra(SELECTED_DAY, 1);
				i.putExtra(SELECTED_MONTH, selectedDateCalendar.get(Calendar.MONTH));
				i.putExtra(SELECTED_YEAR, selectedDateCalendar.get(Calendar.YEAR));
				if (selectedCategory != null) {
					i.putExtra(SELECTED_CATEGORY, selectedCategory.id);
				}
				// The new month is started inside EventGroup under the id "Event" with CLEAR_TOP,
				// and its window replaces the current view.
				final Window w = EventGroup.group.getLocalActivityManager().startActivity("Event",
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				View view = w.getDecorView();
				EventGroup.group.replaceView(view);
			}
		});

		ImageView actionbarForward = (ImageView) findViewById(R.id.actionbarForward);
		actionbarForward.setVisibility(View.VISIBLE);
		actionbarForward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dl != null && !dl.isCancelled()) {
					dl.cancel(true);
				}
				/*
				 * Change date to next month. Recreate Event activity. Go to new
				 * event activity.
				 */
				selectedDateCalendar.add(Calendar.MONTH, 1);
				Intent i = new Intent(EventCalendarActivity.this, EventCalendarActivity.class);
				i.putExtra(SELECTED_DAY, 1);
				i.putExtra(SELECTED_MONTH, selectedDateCalendar.get(Calendar.MONTH));
				i.putExtra(SELECTED_YEAR, selectedDateCalendar.get(Calendar.YEAR));
				if (selectedCategory != null) {
					i.putExtra(SELECTED_CATEGORY, selectedCategory.id);
				}
				final Window w = EventGroup.group.getLocalActivityManager().startActivity("Event",
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				View view = w.getDecorView();
				EventGroup.group.replaceView(view);
			}
		});

		/*
		 * Disable back month button if the user tries to migrate to the past.
		 * The user should not be able to migrate to previous months. Check if
		 * the current month and current year equals todays month and year. If
		 * all true then the user should not be able to migrate to past months.
		 */
		if (selectedMonth == Calendar.getInstance().get(Calendar.MONTH)
				&& selectedYear == Calendar.getInstance().get(Calendar.YEAR)) {
			actionbarBack.setEnabled(false);
			// setAlpha(int) takes 0 to 255, so 60 is about a quarter opaque.
			actionbarBack.setAlpha(60);
		}
	}

	/**
	 * Setup weekdays row with weekday labels.
	 * 
	 * @param header
	 */
	private void setupWeekdaysRow(View header) {
		ArrayList<TextView> weekdayTextViews = new ArrayList<TextView>();
		addAllWeekdays(header, weekdayTextViews);
		DateFormatSymbols dfs = new DateFormatSymbols(LocaleUtil.getLocale());
		String[] shortWeekDays = dfs.getShortWeekdays();
		int index = 1;
		for (TextView weekdayTextView : weekdayTextViews) {
			// The views are added Sunday first, which matches DateFormatSymbols, where index 1 is
			// Sunday and index 0 is empty.
			weekdayTextView.setText(shortWeekDays[index]);
			index++;
		}
	}

	/**
	 * Style the list view with colors, backgrounds, etc.
	 */
	private void themeListView() {
		Theme theme = Theme.getInstance(this);

		View rootLayout = findViewById(R.id.root_layout);
		View actionBar = findViewById(R.id.action_title_bar);
		final float dpi = getResources().getDisplayMetrics().density;

		// Setup list view
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setDivider(theme.getColorDrawable("tableSeparator", Color.BLACK));
		// One density-independent pixel, e.g. 2 px at density 2.0.
		getListView().setDividerHeight((int) (1.f * dpi));

		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		actionBar.setBackgroundDrawable(theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		findViewById(R.id.filterdialog).setBackgroundColor(theme.getColor("tint", Color.BLACK));
		event_marker = getResources().getDrawable(R.drawable.event_marker);
		// An alpha of 153 out of 255 is 60 % opacity.
		event_marker.setColorFilter(theme.getColorWithAlpha("tint", Color.BLACK, 153), PorterDuff.Mode.SRC_ATOP);

		int textColor = theme.getColor("tableText", Color.BLACK);
		TextView progress_text = (TextView) findViewById(R.id.progress_text);
		progress_text.setTextColor(textColor);
		TextView emptyListText = (TextView) findViewById(android.R.id.empty);
		emptyListText.setTextColor(textColor);
	}

	private View setUpCalendar() {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DATE);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		calendar.clear();
		calendar.set(selectedYear, selectedMonth, 1);

		/*
		 * Key: DAY_OF_WEEK. US format Calendar constants based on week starting
		 * on Sunday Number: Name MON 2: Monday TUE 3: Tuesday WED 4: Wednesday
		 * THU 5: Thursday FRI 6: Friday SAT 7: Saturday SUN 1: Sunday
		 */
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7. Subtracting one and mapping Sunday to 7 gives a
		// Monday-first index from 1 to 7. Example: a month starting on Wednesday has DAY_OF_WEEK
		// 4, so day_of_week is 3.
		if (day_of_week == 0) {
			day_of_week = 7;
		}
		// Steps back to the Monday on or before the 1st, so cell 0 of the grid is a Monday. For
		// the Wednesday example the calendar moves back 2 days.
		calendar.add(Calendar.DATE, -(day_of_week - 1));

		/*
		 * Setup header view from calendar xml. Add final rows if needed.
		 */
		View header = getLayoutInflater().inflate(R.layout.event_calendar, getListView(), false);
		boolean extraCalendarRow = false;
		// Five rows hold 35 cells, and the 1st lands in cell day_of_week (counting from 1). The
		// last day therefore needs a sixth row when maximum + day_of_week > 36. Example: a 31-day
		// month starting on Saturday gives 31 + 6 = 37, so the extra row is shown.
		if (selectedDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + day_of_week > 36) {
			extraCalendarRow = true;
			header.findViewById(R.id.calendarExtraRow).setVisibility(View.VISIBLE);
			header.findViewById(R.id.calendarExtraRowDivider).setVisibility(View.VISIBLE);
		}
		/*
		 * ArrayList containing all frame layouts. We need them to know their
		 * position in list.
		 */
		ArrayList<FrameLayout> calendarFrameLayouts = new ArrayList<FrameLayout>();

		/*
		 * Add all frame layouts to calendarFrameLayouts
		 */
		addAllFrameLayouts(header, calendarFrameLayouts, extraCalendarRow);

		/*
		 * Calendar text color
		 */
		for (FrameLayout calendarFrameLayout : calendarFrameLayouts) {
			DateViewHolder viewholder = new DateViewHolder();
			viewholder.dateText = new TextView(this);
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			int color;
			/*
			 * Set onClickLister to item but over write if neccessary.
			 */
			if (selectedMonth == calendar.get(Calendar.MONTH)) {
				calendarFrameLayout.setOnClickListener(dateChangeClickListener);

				/*
				 * Special checks for the current month and year. Disable the
				 * days before today. Should not be able to view events in
				 * "passed".
				 */
				if (selectedMonth == currentMonth && currentYear == calendar.get(Calendar.YEAR)) {
					// Past days of the current month are gray and cannot be clicked.
					if (dayOfMonth < today) {
						calendarFrameLayout.setOnClickListener(null);
						color = Color.GRAY;
					}
					else if (dayOfMonth == today) {
						// From here on, prepareEventModel only builds lists from today onwards.
						// The first download still covers the whole month, because startDay is 1
						// until the calendar has been drawn once.
						startDay = today;
						// The events list is read only for today and later days of the current
						// month, so those days must have a key in events. Earlier days are never
						// looked up.
						if (!events.get(dayOfMonth).isEmpty()) {
							// Has events
							viewholder.dateText.setBackgroundDrawable(event_marker);
						}
						calendarFrameLayout.setBackgroundColor(Color.GRAY);
						color = Color.WHITE;
					}
					else {
						if (!events.get(dayOfMonth).isEmpty()) {
							// Has events
							viewholder.dateText.setBackgroundDrawable(event_marker);
						}
						color = Color.BLACK;
					}
				}
				else {
					if (!events.get(dayOfMonth).isEmpty()) {
						// Has events
						viewholder.dateText.setBackgroundDrawable(event_marker);
					}
					color = Color.BLACK;
				}

				// The selected cell is highlighted and remembered, so the click listener can
				// restore its colors later.
				if (dayOfMonth == selectedDay) {
					previousDateFrameLayout = calendarFrameLayout;
					calendarFrameLayout.setBackgroundColor(Color.BLUE);
					color = Color.WHITE;
				}
			}
			else {
				color = Color.GRAY;
			}

			/*
			 * Text view
			 */
			viewholder.day = dayOfMonth;
			viewholder.dateText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			viewholder.dateText.setGravity(Gravity.CENTER);
			viewholder.dateText.setTextColor(color);
			viewholder.dateText.setTypeface(viewholder.dateText.getTypeface(), Typeface.BOLD);
			viewholder.dateText.setText(Integer.toString(dayOfMonth));
			calendarFrameLayout.addView(viewholder.dateText);
			calendarFrameLayout.setTag(viewholder);
			calendar.add(Calendar.DATE, 1);
		}

		return header;
	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * Reload the events if they are older than one hour.
		 */
		Calendar cal = Calendar.getInstance();
		// recivedTime is 0 after onCreate, so the first onResume always loads. 3600 * 1000 =
		// 3,600,000 ms, one hour.
		if (cal.getTimeInMillis() - recivedTime > 3600 * 1000) {
			updateList();
		}
	}

	protected void updateList() {
		// An AsyncTask can run only once, so a finished or cancelled task is replaced by a new
		// instance. A task that is still running is left as it is.
		if (dl.getStatus().equals(AsyncTask.Status.PENDING)) {
			dl.execute();
		}
		else if (dl.getStatus().equals(AsyncTask.Status.FINISHED) || dl.isCancelled()) {
			dl = new Downloader();
			dl.execute();
		}
	}

	/*
	 * Handles list row click. Starts intent to go to the chosen item
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Position 0 is the calendar header, so adapter items start at position 1.
		if (position != 0) { // Not header

			int productId = ((Event) adapter.getItem(position - 1)).productID;
			Intent intent = new Intent().setClass(this, ProductActivity.class);
			intent.putExtra("productID", productId);
			intent.putExtra("isEvent", true);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		EventGroup.group.back();
	}

	/**
	 * Find unix date out out current set month and year.
	 * 
	 * @return time in unix milliseconds
	 */
	private long getStartOfMonth() {
		Calendar start = Calendar.getInstance();
		start.clear();
		start.set(selectedYear, selectedMonth, 1);
		return start.getTimeInMillis();
	}

	/**
	 * Find the end of this month.
	 * 
	 * @param startOfMonth
	 *            Start of month time in unix milliseconds. Used to simplify
	 *            taking end of month date.
	 * @return time in unix milliseconds
	 */
	private long getEndOfMonth(long startOfMonth) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(startOfMonth);
		// Minutes stay 0 from the cleared start calendar, and HOUR is the 12-hour field with a
		// maximum of 11. For a 30-day month the result is day 30 at 11:00:59.
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
		end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));

		return end.getTimeInMillis();
	}

	private int getEndOfMonthDay() {
		Calendar selected = Calendar.getInstance();
		selected.clear();
		selected.set(selectedYear, selectedMonth, 1);
		return selected.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void prepareEventModel() {
		/*
		 * Event list
		 */
		events = new SparseArray<ArrayList<Event>>();
		int lastDay = getEndOfMonthDay();

		/*
		 * Create an empty event list for each day from startDay to the last
		 * day of the month, keyed by day of month.
		 */
		for (int i = startDay; i <= lastDay; i++) {
			events.put(i, new ArrayList<Event>());
		}
	}

	private void populateEventModel(ArrayList<Product> products) {
		// With null or no products every day keeps its empty list.
		if (products != null && !products.isEmpty()) {

			// Time & date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			int lastDayOfMonth = getEndOfMonthDay();
			Calendar calendar = Calendar.getInstance();

			/*
			 * Setup weekdays in products. weekday start at one.. weekdays[0] ==
			 * ""
			 */
			Locale locale = new Locale(DBContentProvider.getDatabasLocale());
			// A database locale of "no" is swapped for an available "nb" locale before reading
			// weekday names. The last "nb" match wins.
			if ("no".equals(locale.getLanguage())) {
				Locale[] availableLocales = Locale.getAvailableLocales();
				for (Locale availableLocale : availableLocales) {
					if ("nb".equals(availableLocale.getLanguage())) {
						locale = availableLocale;
					}
				}
			}
			DateFormatSymbols dfs = new DateFormatSymbols(locale);
			// Full weekday names indexed by DAY_OF_WEEK, 1 to 7, where index 0 is empty. Schedule
			// day names must match these names, ignoring case.
			String[] weekdays = dfs.getWeekdays();

			for (int i = startDay; i <= lastDayOfMonth; i++) {

				/* Create date for current day. */
				calendar.clear();
				calendar.set(selectedYear, selectedMonth, i);
				Date date = calendar.getTime();

				/*
				 * Current week day from date. String
				 */
				String currentWeekDay = weekdays[calendar.get(Calendar.DAY_OF_WEEK)];

				/*
				 * Loop through product to get all scheduled times. Check if
				 * date is between start and end. If so check if weekdays is
				 * specified. If daysofweek exists in schedule check if the
				 * current day is included. If true create an Event object from
				 * current schedule and add it to event model.
				 */
				for (Product product : products) {
					for (Schedule schedule : product.schedule) {
						try {
							Date scheduleFromDate = sdf.parse(schedule.fromdate);
							Date scheduleToDate = sdf.parse(schedule.todate);

							/*
							 * Check if date is in sometime span
							 */
							if ((date.after(scheduleFromDate) || date.equals(scheduleFromDate))
									&& (date.before(scheduleToDate) || date.equals(scheduleToDate))) {

								/*
								 * Check if specific week day is specified. If
								 * current day of week is found in daysofweek
								 * array then create an event.
								 */
								if (schedule.daysofweek != null && !schedule.daysofweek.isEmpty()) {
									for (String eventDayOfWeek : schedule.daysofweek) {
										if (currentWeekDay.equalsIgnoreCase(eventDayOfWeek)) {
											Event eventDisplayDetails = new Event(product.productID, product.name,
													schedule.fromtime, schedule.location);

											events.get(i).add(eventDisplayDetails);
											// Stops after the first match, so one schedule adds at
											// most one event per day.
											break;
										}
									}
								}
								else {
									Event eventDisplayDetails = new Event(product.productID, product.name,
											schedule.fromtime, schedule.location);
									events.get(i).add(eventDisplayDetails);
								}
							}
						}
						catch (ParseException e) {
						}
					}
				}
			}
		}
	}

	private class Downloader extends AsyncTask<Void, Void, Void> {

		/**
		 * One instance runs once. It hides the list and the empty text while loading.
		 */
		@Override
		protected void onPreExecute() {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
			findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... ignore) {
			// get events

			Restful_query query = new Restful_query(EventCalendarActivity.this);
			long start = getStartOfMonth();
			long end = getEndOfMonth(start);
			long selectedCategoryId = 0;
			if (selectedCategory != null) {
				selectedCategoryId = selectedCategory.id;
			}
			ArrayList<Product> all = query.queryEvents(false, false, start, end, selectedCategoryId);

			/*
			 * Event list
			 */
			prepareEventModel();
			populateEventModel(all);

			return null;
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel. It keeps an already filled list visible, and
			// otherwise shows the no-results text.
			if (dl.isCancelled() && !dl.getStatus().equals(AsyncTask.Status.RUNNING)) {
				if (adapter != null && adapter.getCount() > 0) {
					// We already show the list, just display the list and hide
					// the progress.
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}
				else {
					// Nothing to show, display the empty text.
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
					TextView emptyListText = (TextView) findViewById(android.R.id.empty);
					emptyListText.setText(R.string.no_results);
					emptyListText.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			Calendar cal = Calendar.getInstance();

			// sort events by time
			for (int i = 0; i < events.size(); i++) {
				// Times compare as strings, so they order correctly only when written the same
				// way, e.g. "09:00" before "10:00".
				Collections.sort(events.valueAt(i), new EventScheduleComperator());
			}

			recivedTime = cal.getTimeInMillis();
			adapter = new EventCalendarListAdapter(getBaseContext(), R.layout.event_list_section_header,
					events.get(selectedDateCalendar.get(Calendar.DATE)), selectedDate);

			// Each download builds a new calendar header, so the old one is removed first to keep
			// only one.
			if (header != null) {
				getListView().removeHeaderView(header);
			}
			// The adapter is detached before adding the header, because older ListView versions
			// refuse addHeaderView once an adapter is set.
			setListAdapter(null);
			header = setUpCalendar();
			getListView().addHeaderView(header);
			setupWeekdaysRow(header);
			setListAdapter(adapter);
			getListView().setVisibility(View.VISIBLE);
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
	}

	private class EventScheduleComperator implements Comparator<Event> {

		@Override
		public int compare(Event e1, Event e2) {
			String t1 = e1.fromTime;
			String t2 = e2.fromTime;
			// An event with no start time is placed after one that has a time.
			if (t1 == null) {
				return (t2 == null) ? 0 : 1;
			}
			if (t2 == null) {
				return -1;
			}
			return t1.compareTo(t2);
		}
	}

	@Override
	public void selectedCategory(Category category) {
		filterDialog.cancel();

		// Reloads only when the category changed. A null on either side counts as a change, so
		// picking "all" again also reloads.
		if (category == null || selectedCategory == null || category.id != selectedCategory.id) {
			selectedCategory = category;

			Button filterDialogButton = (Button) findViewById(R.id.filterdialog_button);
			filterDialogButton.setText(category != null ? category.name : getString(R.string.category_picker_all));

			// Stops the current download so its result cannot overwrite the new category's events.
			if (dl != null && !dl.isCancelled()) {
				dl.cancel(true);
			}
			updateList();
		}
	}

	protected void addAllFrameLayouts(View header, ArrayList<FrameLayout> calendarFrameLayouts,
			boolean extraCalendarRow) {
		// Cells are added row by row, seven per row, and the list order must match the day-by-day
		// walk in setUpCalendar. The list holds 35 cells, or 42 with the extra row.
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day01));// 0
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day02));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day03));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day04));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day05));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day06));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day07));// 1
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day08));// 7
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day09));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day10));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day11));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day12));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day13));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day14));// 2
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day15));// 7
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day16));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day17));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day18));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day19));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day20));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day21));// 3
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day22));// 7
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day23));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day24));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day25));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day26));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day27));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day28));// 4
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day29));// 7
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day30));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day31));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day32));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day33));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day34));
		calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day35));// 5
		if (extraCalendarRow) {
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day36));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day37));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day38));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day39));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day40));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day41));
			calendarFrameLayouts.add((FrameLayout) header.findViewById(R.id.day42));// 6
		}

	}

	protected void addAllWeekdays(View header, ArrayList<TextView> weekdaysTextViews) {
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysSun));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysMon));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysTue));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysWed));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysThu));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysFri));
		weekdaysTextViews.add((TextView) header.findViewById(R.id.weekdaysSat));
	}

	/**
	 * ViewHolder for calendar day cells.
	 * 
	 */
	public class DateViewHolder {
		public TextView dateText;
		public int day;
	}
}
