/*
 * Merges several child adapters into one list, in the order the sections were added, with a header
 * row before every section except the first. Each position method walks the sections and subtracts
 * each section's size until the position falls inside one; sections after the first count one
 * extra row for their header. Child view types are offset so they stay apart from each other and
 * from the header types. A ChildObserver registered in addSection passes child data changes on as
 * changes of this whole adapter.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomAdapter extends BaseAdapter {

	/**
	 * LinkedHashMap keeps insertion order, which fixes the section order; a repeated name replaces
	 * the adapter in its old place while headers.add still adds another entry.
	 */
	private Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	private HeaderListAdapter headers;

	public CustomAdapter(Context context) {
		headers = new HeaderListAdapter(context, R.layout.list_header);
	}

	public void addSection(String name, Adapter adapter) {
		adapter.registerDataSetObserver(new ChildObserver(name));

		headers.add(name);
		sections.put(name, adapter);
	}

	@Override
	public int getCount() {
		int total = 0;

		for (Adapter adapter : sections.values()) {
			total += adapter.getCount();
		}

		// The first section has no header
		return total + (headers.getCount()-1);
	}

	@Override
	public Object getItem(int position) {
		int currentSection = 0;
		for (Adapter adapter: sections.values()) {
			int size;
			int loc;

			// If it is the first section we don't need to account for the headers
			if (currentSection == 0) {
				size = adapter.getCount();
				loc = position;
			} else {
				size = adapter.getCount() + 1;
				loc = position - 1;
			}

			// With sections of 3 and 2 rows, position 3 fails 3 < 3 in the first section, becomes
			// 0 and returns the second adapter as the header item; position 4 becomes 1 and
			// returns that section's item 0.
			if (position == 0 && currentSection != 0) {
				return adapter;
			} else if (position < size) {
				return adapter.getItem(loc);
			}

			position -= size;
			currentSection++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so an item's ID shifts whenever an earlier section changes
		// size.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int currentSection = 0;
		// Child types start at 1, and each section's range begins after the previous one's count:
		// with one type per child, section 0 uses 1 and section 1 uses 2.
		int type = 1;

		for (Adapter adapter: sections.values()) {
			int size;
			int loc;

			// If it is the first section we don't need to account for the headers
			if (currentSection == 0) {
				size = adapter.getCount();
				loc = position;
			} else {
				size = adapter.getCount() + 1;
				loc = position - 1;
				
				if (position == 0) {
					return headers.getItemViewType(currentSection);
				}
			}

			if (position < size) {
				return type + adapter.getItemViewType(loc);
			}

			position -= size;
			type += adapter.getViewTypeCount();
			currentSection++;

		}
		return -1;
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		int currentSection = 0;

		for (Adapter adapter: sections.values()) {
			int size;
			int loc;

			// If it is the first section we don't need to account for the headers
			if (currentSection == 0) {
				size = adapter.getCount();
				loc = position;
			} else {
				size = adapter.getCount() + 1;
				loc = position - 1;
				
				if (position == 0) {
					return headers.getView(currentSection, convertView, parent);
				}
			}

			if (position < size) {
				return adapter.getView(loc, convertView, parent);
			}

			position -= size;
			currentSection++;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Header types plus every child's types, enough for the offsets used in getItemViewType.
		int total = headers.getViewTypeCount();
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because isEnabled turns off header rows.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers are not clickable
		int currentSection = 0;
		for (Adapter adapter: sections.values()) {
			int size;

			if (currentSection == 0) {
				size = adapter.getCount();
				
			} else {
				size = adapter.getCount() + 1;
				if (position == 0) {
					return false;
				}
			}


			if(position < size) {		
				return true;
			}
			position -= size;
			currentSection++;

		}
		return true;
	}

	/**
	 * Passes a child adapter's changed and invalidated events on to this adapter's own observers.
	 */
	private class ChildObserver extends DataSetObserver {

		private String mName = "";

		public ChildObserver(String name) {
			mName = name;
		}


		@Override
		public void onChanged() {
			notifyDataSetChanged();

			super.onChanged();
		}


		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();

			super.onInvalidated();
		}
		
	}

}
