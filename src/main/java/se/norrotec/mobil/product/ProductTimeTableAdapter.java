package se.norrotec.mobil.product;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Theme;

/**
 * Populates timetable info for products.
 */
public class ProductTimeTableAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Schedule> schedules;
	private Product product;
	/**
	 * Set from the position in each getView call, so a row keeps its shade however often and in
	 * whatever order rows are bound.
	 */
	private Boolean altBackground = true;

	private int dateTextColor;
	private int textColor;

	private final Theme theme;
	
	public class ViewHolder {
		public int ID;
		public TextView date;
		public TextView time;
		public TextView location;
	}

	/**
	 * Creates adapter for displaying the schedules of a product
	 * @param context
	 * @param product
	 */
	public ProductTimeTableAdapter(Context context, Product product) {
		// Reads product.getRelevantSchedule() straight away, so product must be non-null here.
		super();
		this.product = product;
		schedules = product.getRelevantSchedule();
		inflater = LayoutInflater.from(context);
		
		theme = Theme.getInstance(context);
		dateTextColor = theme.getColor("tableDetail", Color.BLACK);
		textColor = theme.getColor("tableText", Color.BLACK);
	}

	/**
	 * Returns the number of schedule elements in this adapter
	 */
	@Override
	public int getCount() {
		// A null product reports zero rows.
		return product != null ? schedules.size() : 0;
	}

	/**
	 * Returns a specific item
	 */
	@Override
	public Object getItem(int id) {
		return schedules.get(id);
	}

	/**
	 * Returns the item ID of certain item
	 */
	@Override
	public long getItemId(int id) {
		// The row position doubles as the item ID.
		return id;
	}

	/**
	 * Generates view's for the specified object
	 * 
	 * @param id		the position of the schedule
	 * @param view	the view to populate
	 * @param parent	the view's parent
	 */
	@Override
	public View getView(int id, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.product_timetable_row, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.date = (TextView) view.findViewById(R.id.product_timetable_date);
			viewHolder.time = (TextView) view.findViewById(R.id.product_timetable_time);
			viewHolder.location = (TextView) view.findViewById(R.id.product_timetable_location);

			// The holder is kept in the tag so a recycled row skips the findViewById lookups.
			view.setTag(viewHolder);
		}
		
		// Rows at even positions get the alternate shade.
		altBackground = id % 2 == 0;
		if (altBackground)
		{
			view.setBackgroundDrawable(getAltBackground());
		}
		else
		{
			view.setBackgroundDrawable(getBackground());
		}

		ViewHolder viewHolder = (ViewHolder) view.getTag();

		String date = "";
		// Date text from fromdate A and todate B: "A - B" when both are set and differ, "A" when
		// they are equal or B is empty, and "B" when only todate is set.
		if (schedules.get(id).fromdate != null && schedules.get(id).fromdate.length() > 0) {
			date += schedules.get(id).fromdate;
		}
		if (schedules.get(id).fromdate != null && schedules.get(id).fromdate.length() > 0 && schedules.get(id).todate != null && schedules.get(id).todate.length() > 0 && !schedules.get(id).fromdate.equals(schedules.get(id).todate)) {
			date += " - ";
		}
		if (schedules.get(id).todate != null && schedules.get(id).todate.length() > 0 && !schedules.get(id).todate.equals(schedules.get(id).fromdate)) {
			date += schedules.get(id).todate;
		}
		// The " - totime" suffix is added only when totime is non-empty.
		String time = schedules.get(id).fromtime;
		String totime = schedules.get(id).totime;
		if (totime != null && totime.length() > 0) {
			time += " - " + totime;
		}
		String day="";
		// daysofweek must be non-null. Each day is followed by a space, so the text ends in a
		// space.
		for (String dayofweek : schedules.get(id).daysofweek) {
			day += dayofweek + " ";
		}
		String location = schedules.get(id).location;

		viewHolder.date.setText(date);
		viewHolder.date.setTextColor(dateTextColor);
		viewHolder.time.setText(time + " " + day);
		viewHolder.time.setTextColor(textColor);
		viewHolder.location.setText(location);
		viewHolder.location.setTextColor(textColor);

		return view;
	}
	
	private Drawable getBackground()
	{
		return theme.getSelectableColor("tableBackground", Color.WHITE);
	}
	
	private Drawable getAltBackground()
	{
		return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
	}
	
}
