/*
 * Shows one flat list that mixes three kinds of rows, chosen by the runtime type of each element:
 * a Date becomes a month row, a Product becomes an event row with a thumbnail and its schedule
 * dates, and any other element is a String section header. getItemViewType does the
 * classification, and getView inflates one layout per type and reuses it through view holders.
 * Month and event rows get alternating themed backgrounds by list position. Header rows are
 * disabled for clicks.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Theme;

/**
 * Adapter for the event lists in the different views
 */
public class EventListAdapter extends ArrayAdapter<Object> {
	/**
	 * These view-type values must stay in the range 0 to 2, below the 3 that getViewTypeCount
	 * returns, because ListView uses them as indices when it recycles views.
	 */
	private static int SECTIONHEADER = 0;
	private static int PRODUCTITEM = 1;
	private static int SECTION = 2;

	private DrawableManager thumbnailManager;
	private LayoutInflater inflater;
	/**
	 * This is the same list handed to the base adapter, and getCount, getItem and getView all read
	 * it directly, so any change to it shows up in all of them.
	 */
	private ArrayList<Object> objects;
	private final Theme theme;
	private int textColor;
	private int subTextColor;
	/**
	 * Built once from two color resources and set only on header rows.
	 */
	private GradientDrawable sectionBackground;

	public EventListAdapter(Context context, int textViewResourceId,
			ArrayList<Object> objects) {
		super(context, textViewResourceId, objects);
		thumbnailManager = new DrawableManager(context);
		inflater = LayoutInflater.from(context);
		this.objects = objects;
		theme = Theme.getInstance(context);
		textColor = theme.getColor("tableText",
				Color.BLACK);
		subTextColor = theme.getColor("tableDetail",
				Color.BLACK);
		sectionBackground = theme.getGradient(GradientDrawable.Orientation.TOP_BOTTOM,
				context.getResources().getColor(R.color.event_section_start_color),
				context.getResources().getColor(R.color.event_section_end_color));
		
		
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int i) {
		return objects.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public class ViewHolder {
		public TextView text;
	}

	public class ProductViewHolder {
		public TextView text;
		public TextView dateText;
		public ImageView thumbnail;
	}

	/**
	 * ListView passes a convertView of the same view type only, so casting its tag to the matching
	 * holder class in each branch holds.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == SECTION) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.product_cell, null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.title);
				holder.text.setTextColor(textColor);

				convertView.setTag(holder);
			} else {
				// Get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			// Creates a month string to display
			DateFormat format = new SimpleDateFormat("MMMM yyyy");
			Date d = (Date) objects.get(position);
			String sectionTitle = format.format(d);
			// Uppercases only the first character of the formatted month and year, so a month name
			// that the default locale formats in lowercase starts with a capital letter. The rest
			// of the string is unchanged.
			sectionTitle = sectionTitle.substring(0, 1).toUpperCase() + sectionTitle.substring(1);
			holder.text.setText(sectionTitle);
			// Parity is taken from the list position, so headers count too. Positions 0, 2 and 4
			// get the alternate background, and 1 and 3 get the normal one.
			if (position % 2 == 0) {
				convertView.setBackgroundDrawable(getAltBackground());
			} else {
				convertView.setBackgroundDrawable(getBackground());
			}
		} else if (getItemViewType(position) == SECTIONHEADER) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.event_list_section_header, null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView.findViewById(R.id.event_list_section_header_text);
				holder.text.setTextColor(textColor);
				convertView.setTag(holder);
				// Set only on inflation, since headers never get the alternating backgrounds and a
				// recycled header view keeps this one.
				convertView.setBackgroundDrawable(sectionBackground);
			} else {
				// Get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			// Any element that is neither a Product nor a Date is cast to String, so the list may
			// hold only these three types.
			String s = (String) objects.get(position);
			holder.text.setText(s);
		} else {
			ProductViewHolder holder;
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.event_list_item, null);

				holder = new ProductViewHolder();

				holder.text = (TextView) convertView
						.findViewById(R.id.topcategory_name);
				holder.text.setTextColor(textColor);
				
				holder.dateText = (TextView) convertView.findViewById(R.id.event_item_date);
				holder.dateText.setTextColor(subTextColor);
				
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.thumbnail);
				convertView.setTag(holder);
			} else {
				// Get holder back...much faster than inflate
				holder = (ProductViewHolder) convertView.getTag();
			}

			Product p = (Product) objects.get(position);
			if (p.thumbnail != null && p.thumbnail.length() > "http://".length()) {
				holder.thumbnail.setVisibility(View.VISIBLE);
				// Clearing the image first keeps a recycled row from showing the previous
				// product's thumbnail while the new one is fetched on another thread.
				holder.thumbnail.setImageDrawable(null);
				thumbnailManager.fetchDrawableOnThread(p.thumbnail,
						holder.thumbnail);
			} else {
				holder.thumbnail.setVisibility(View.GONE);
			}
			holder.text.setText(p.name);
			StringBuilder dateText = new StringBuilder();
			boolean first = true;
			// Schedules are joined with " & ", and a range is written only when the two dates
			// differ. For example, A to B followed by C to C gives "A - B & C".
			for (Schedule s : p.schedule) {
				if(!first) {
					dateText.append(" & ");
				} else {
					first = false;
				}
				dateText.append(s.fromdate);
				if(!s.todate.equals(s.fromdate))
					dateText.append(" - ").append(s.todate);
			}
			holder.dateText.setText(dateText);

			if (position % 2 == 0) {
				convertView.setBackgroundDrawable(getAltBackground());
			} else {
				convertView.setBackgroundDrawable(getBackground());
			}
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// The Product check comes first, then Date, and everything else falls through to
		// SECTIONHEADER.
		return objects.get(position) instanceof Product ? PRODUCTITEM : objects.get(position) instanceof Date ? SECTION : SECTIONHEADER;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only String headers are disabled. Because areAllItemsEnabled returns false, ListView
		// asks this method for each position.
		return objects.get(position) instanceof Product || objects.get(position) instanceof Date;
	}
	
	private Drawable getBackground(){
		return theme
				.getSelectableColor(
						"tableBackground",
						Color.WHITE);
	}
	
	private Drawable getAltBackground(){
		return theme
				.getSelectableColor(
						"tableBackgroundAlternate",
						Color.WHITE);
	}
}
