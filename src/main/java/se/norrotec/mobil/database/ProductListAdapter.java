/*
 * Shows an in-memory list of Product objects as rows with a name and a thumbnail, using the same
 * product_cell layout as the history list. getCount, getItem and getView read the list held in
 * products. getView inflates a row only when no recycled view is given, stores a Viewholder in its
 * tag, then fills it for the requested position. Thumbnails with a usable URL are loaded on
 * another thread, and other rows get a placeholder image.
 */
package se.norrotec.mobil.database;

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
import java.util.List;

import se.norrotec.mobil.DrawableManager;
import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;

public class ProductListAdapter extends ArrayAdapter<Product> {
	/**
	 * The constructor replaces this initial empty list with the caller's list. Item reads go
	 * through this field.
	 */
	private List<Product> products = new ArrayList<Product>();
	private Context context;
	private LayoutInflater mInflater;
    private DrawableManager thumbnailManager;
	private final Theme theme;
        private int textColor;
	
	public ProductListAdapter(Context context, int textViewResourceId,
			ArrayList<Product> products) {
		super(context, textViewResourceId, products);
		thumbnailManager = new DrawableManager(context);
		this.products = products;
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		theme = Theme.getInstance(context);
		// Unlike the cursor adapters, no fallback color is passed here.
		textColor = theme.getColor("tableText");
	}
	
	@Override
	public int getCount() {
		return products.size();
	}
	 
    @Override
    public Product getItem(int i) {
        return products.get(i);
    }
 
    @Override
    public long getItemId(int i) {
        // The item ID is just the position, so IDs shift when the list changes. The product ID
        // lives in the holder instead.
        return i;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A Viewholder is attached only when a row is first inflated. Recycled rows already carry
        // one from that earlier inflate.
        if (convertView == null) {
        	v = mInflater.inflate(R.layout.product_cell, parent, false);
            
            Viewholder holder = new Viewholder();
            holder.name = (TextView)v.findViewById(R.id.title);
            holder.name.setTextColor(textColor);
            holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            v.setTag(holder);
        }
        Viewholder holder = (Viewholder) v.getTag();
        Product p = products.get(position);
        if (p.thumbnail != null && p.thumbnail.length() > "http://".length()) {
            holder.thumbnail.setImageDrawable(null);
            thumbnailManager.fetchDrawableOnThread(p.thumbnail, holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.placeholder);
        }
        holder.name.setText(products.get(position).name);
        holder.ID = products.get(position).productID;

        // Rows at even positions use the alternate background, so the first row is alternate.
        if ((position % 2 == 0)) {
            v.setBackgroundDrawable(getAltBackground());
        } else {
            v.setBackgroundDrawable(getBackground());
        }

        return v;
    }
    
    public static class Viewholder {
		public TextView name;
		public int ID;
		public ImageView thumbnail;
	}

        private Drawable getBackground() {
            return theme.getSelectableColor("tableBackground", Color.WHITE);

        }

        private Drawable getAltBackground() {
            return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
        }

}
