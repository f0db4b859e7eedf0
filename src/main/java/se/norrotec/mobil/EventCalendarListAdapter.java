/*
 * Lists calendar events with their name, start time and location, and shows a single disabled
 * no-results row in place of an empty list. getCount picks the mode, and the row code and enabled
 * checks read that choice. Row views are reused through a ProductViewHolder kept in each view's
 * tag, and rows alternate between two theme backgrounds.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import se.norrotec.mobil.beans.Event;
import se.norrotec.mobil.config.Theme;

public class EventCalendarListAdapter extends ArrayAdapter<Event> {
	
	private final Theme theme;
	private LayoutInflater inflater;
	private boolean emptyList = false;
	private int subTextColor;
	private int textColor;
	/**
	 * A separate reference to the list passed to super, read directly by getCount, getItem and
	 * getView.
	 */
	private ArrayList<Event> objects;

	public EventCalendarListAdapter(Context context, int textViewResourceId,
			ArrayList<Event> objects, Date selectedDate) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.objects = objects;
		
		theme = Theme.getInstance(context);
        
        // Colours are read once here and applied only when a row view is first inflated.
        textColor = theme.getColor("tableText", Color.BLACK);
		subTextColor = theme.getColor("tableDetail", Color.BLACK);
	}
	

	@Override
	public int getCount() {
		// An empty list still shows one "no results" row
		if(objects==null||objects.isEmpty()) {
			// emptyList is set and cleared only here. getView, isEnabled and
			// areAllItemsEnabled rely on getCount having run first.
			emptyList = true;
			return 1;
		}
		emptyList = false;
		return objects.size();
	}

	@Override
	public Event getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Always false because the placeholder row stands in for an empty list, so a ListView never
	 * switches to its own empty view.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	public class ProductViewHolder {
        public TextView text;
        public TextView dateText;
        public TextView locationText;
        public ImageView thumbnail;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder holder;

		// A recycled view already carries its holder, so view lookups and colour setup happen only
		// once per view.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.event_list_item,parent,false);
			holder = new ProductViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.topcategory_name);
			holder.text.setTextColor(textColor);
			holder.dateText = (TextView) convertView.findViewById(R.id.event_item_date);
			holder.dateText.setTextColor(subTextColor);
			holder.locationText = (TextView) convertView.findViewById(R.id.event_item_location);
			holder.locationText.setTextColor(subTextColor);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			convertView.setTag(holder);
		} else {
            holder = (ProductViewHolder) convertView.getTag();
        }
        
        
		if(!emptyList) {
			Event event = objects.get(position);
			holder.thumbnail.setVisibility(View.GONE);
			holder.text.setText(event.name);
			// Date and location are shown only when fromTime is non-empty; otherwise both are
			// hidden.
			if(event.fromTime != null && event.fromTime.length() > 0) {
				holder.dateText.setVisibility(View.VISIBLE);
				holder.locationText.setVisibility(View.VISIBLE);
				holder.dateText.setText(event.fromTime);
				holder.locationText.setText(event.location);
			} else {
				holder.dateText.setVisibility(View.GONE);
				holder.locationText.setVisibility(View.GONE);
			}
			// Even positions get the alternate background and odd ones the normal one, so position
			// 0 is alternate and position 1 is normal.
			if(position %2 == 0) {
				convertView.setBackgroundDrawable(getAltBackground());
			} else {
				convertView.setBackgroundDrawable(getBackground());
			}
		} else{
			holder.thumbnail.setVisibility(View.GONE);
			holder.text.setText(getContext().getResources().getString(R.string.no_results));
			holder.dateText.setVisibility(View.GONE);
			holder.locationText.setVisibility(View.GONE);
			// The placeholder row uses a fixed light gray instead of a theme colour.
			convertView.setBackgroundColor(Color.LTGRAY);
		}
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The placeholder row can't be tapped.
		return !emptyList ? super.isEnabled(position) : false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !emptyList;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

    private Drawable getBackground() {
    	return theme.getSelectableColor("tableBackground", Color.WHITE);
    }

    private Drawable getAltBackground() {
    	return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
    }
}
