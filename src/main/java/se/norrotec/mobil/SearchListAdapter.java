/*
 * Supplies rows of search results to the list, reading every row from its own products list. That
 * list starts as the object given to the constructor, and replace swaps in a new one. getView
 * reuses recycled rows through a view holder stored as the row's tag. It sets the name, loads the
 * thumbnail on another thread over a placeholder, and gives alternating rows different theme
 * backgrounds.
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

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.ProductListAdapter;

/**
 * Adapter for the list of search results.
 */
public class SearchListAdapter extends ArrayAdapter<Product> {

	/**
	 * Starts as the same list object ArrayAdapter holds. After replace it is the caller's list,
	 * and getCount, getItem and getView read only this field.
	 */
	private ArrayList<Product> products;
	private LayoutInflater inflater;

	private final Theme theme;
	private int textColor;
	
	private DrawableManager thumbnailManager;

	public SearchListAdapter(Context context, int textViewResourceId, ArrayList<Product> objects) {
		
		super(context, textViewResourceId, objects);

		thumbnailManager = new DrawableManager(context);

		inflater = LayoutInflater.from(context);
		
		this.products = objects;
		
		theme = Theme.getInstance(context);
		textColor = theme.getColor("tableText");
	}

	@Override
	public int getCount() {

		return products.size();
	}

	@Override
	public Product getItem(int position) {

		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The row's position is its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		
			convertView = inflater.inflate(R.layout.product_cell, parent, false);

			ProductListAdapter.Viewholder holder = new ProductListAdapter.Viewholder();
			
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.name.setTextColor(textColor);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);

			convertView.setTag(holder);
		}

		ProductListAdapter.Viewholder holder = (ProductListAdapter.Viewholder) convertView.getTag();

		Product p = products.get(position);

		// The placeholder is set first so a recycled row never shows the previous product's image.
		holder.thumbnail.setImageResource(R.drawable.placeholder);

		if (p.thumbnail != null && p.thumbnail.length() > "http://".length()) {
			
			holder.thumbnail.setImageDrawable(null);
			thumbnailManager.fetchDrawableOnThread(p.thumbnail, holder.thumbnail);
		}

		holder.name.setText(products.get(position).name);
		holder.ID = p.productID;
		
		// Positions 0, 2, 4 get the alternate background, and odd positions get the normal one.
		if (position % 2 == 0) {
			convertView.setBackgroundDrawable(getAltBackground());
		}
		else {
			convertView.setBackgroundDrawable(getBackground());
		}

		return convertView;
	}

	@Override
	public void add(Product object) {

		// products is ArrayAdapter's own list until replace, so it is added to once; the count
		// reads products.
		products.add(object);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		
		// After replace, this empties the caller's list as well as ArrayAdapter's original one.
		products.clear();
		super.clear();
	}
	
	public void replace(ArrayList<Product> newList) {
		
		// The list is stored without a copy, and there is no redraw here; the caller calls
		// notifyDataSetChanged, as SearchActivity does.
		this.products = newList;
	}
	
	public ArrayList<Product> getAll() {
		
		return products;
	}
	
	private Drawable getBackground() {

		return theme.getSelectableColor("tableBackground", Color.WHITE);
	}
	
	private Drawable getAltBackground() {

		return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
	}
}
