/*
 * Lists the user's favorite lists, one text row per list, with a check mark on a single selected
 * position. The name of the default list is replaced by a localized string. Row ids are the lists'
 * own listID values, and getSelectedID uses them to report the selected list. The backing list can
 * be swapped with replace.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.config.Theme;

public class FavoriteListListAdapter extends ArrayAdapter<FavoriteList> {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<FavoriteList> favoriteLists;
	private int textColor;
	private Theme theme;
	/**
	 * An index into favoriteLists that starts at 0. Nothing here adjusts it when lists are added,
	 * cleared or replaced.
	 */
	private int selectedPosition;

	public FavoriteListListAdapter(Context context, int textViewResourceId,
			ArrayList<FavoriteList> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = LayoutInflater.from(context);
		favoriteLists = objects;
		textColor = Theme.getInstance(context).getColor("tableText", Color.BLACK);
		selectedPosition = 0;
	}

	@Override
	public int getCount() {
		return favoriteLists.size();
	}

	@Override
	public FavoriteList getItem(int position) {
		return favoriteLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the list's listID rather than its position, so getSelectedID returns a
		// database-style id.
		return favoriteLists.get(position).listID;
	}

	public static class ViewHolder {
		public TextView text;
		public int id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.favorite_list_item, null);

			holder = new ViewHolder();

			holder.text = (TextView) convertView.findViewById(R.id.favorite_list_item_text);
			holder.text.setTextColor(textColor);
			convertView.setTag(holder);
		} else {
			// Get holder back...much faster than inflate
			holder = (ViewHolder) convertView.getTag();
		}

		// Looked up on each call rather than kept in the holder. Every row that is not the
		// selected one has its image cleared, since a recycled view may still carry the check.
		ImageView checkBox = (ImageView)convertView.findViewById(R.id.favorite_list_checkBox);
		if(position == selectedPosition) {
			checkBox.setImageResource(R.drawable.check);
		} else {
			checkBox.setImageDrawable(null);
		}
		
		FavoriteList f = favoriteLists.get(position);
		//Localize "default list" here...
		if(f.name.equals(FavoriteList.TITLE_DEFAULT_LIST)) {
			holder.text.setText(context.getResources().getString(R.string.default_list_name));
		}else {
			holder.text.setText(f.name);
		}
		// Stores the list id of the row in its tag holder for code that reads the tag.
		holder.id = f.listID;
		return convertView;
	}
	
	@Override
	public void add(FavoriteList object) {
		// favoriteLists is the base adapter's own list until replace, so adding to it once and
		// notifying is enough.
		favoriteLists.add(object);
		notifyDataSetChanged();
	}
	
	@Override
	public void clear() {
		favoriteLists.clear();
		// favoriteLists is emptied first, then the base adapter clears its own storage and
		// notifies its observers.
		super.clear();
	}
	
	public void replace(ArrayList<FavoriteList> newList) {
		// Only this field is swapped. getCount, getItem and getView read the new list, the base
		// adapter's storage is left as it was, and no refresh is sent, so the caller must notify.
		favoriteLists = newList;
	}
	
	public ArrayList<FavoriteList> getAll() {
		return favoriteLists;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public long getSelectedID() {
		// On an empty list the get inside getItemId throws IndexOutOfBoundsException, even at the
		// default position 0.
		return getItemId(selectedPosition);
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
}
