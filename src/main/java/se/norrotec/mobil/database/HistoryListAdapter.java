/*
 * Shows browsing history from a cursor as product rows with a name and a thumbnail. The
 * constructor resolves the name and productID column positions. newView inflates a product_cell
 * and stores a Viewholder in its tag. bindView reads the product ID, looks up that product's
 * thumbnail URL through DBHandler, and loads the image on another thread.
 */
package se.norrotec.mobil.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.norrotec.mobil.DrawableManager;
import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Theme;

public class HistoryListAdapter extends CursorAdapter {
	private LayoutInflater mLayoutInf;
        private int name_idx;
	private int productID_idx;
        private DrawableManager thumbnailManager;
        private final Theme theme;
        private int textColor;

	public HistoryListAdapter(Context context, Cursor c) {
	    super(context, c);
	    mLayoutInf = LayoutInflater.from(context);
            theme = Theme.getInstance(context);
            textColor = theme.getColor("tableText", Color.BLACK);
            name_idx = c.getColumnIndex("name");
            productID_idx = c.getColumnIndex("productID");
            thumbnailManager = new DrawableManager(context);
	}
	
	/**
	 * Bind saved historyList values to text fields
	 */
	@Override
	public void bindView(View v, Context context, Cursor c) {
	    // newView always tags its rows with a Viewholder, so this cast holds for new and recycled
	    // rows alike.
	    Viewholder holder = (Viewholder) v.getTag();
	    // The ID is stored before the thumbnail lookup because the lookup uses it as its key.
	    holder.ID = c.getInt(productID_idx);
	    holder.name.setText(c.getString(name_idx));
            // Unlike the favorites adapter, the URL is not a cursor column here. It is queried
            // through the content resolver each time a row is bound.
            String thumbnailUrl = DBHandler.getInstance().getThumbnailUrl(context.getContentResolver(), holder.ID);
            // Setting the placeholder first stops a recycled row from showing the previous
            // product's image.
            holder.thumbnail.setImageResource(R.drawable.placeholder);
            if (thumbnailUrl != null && thumbnailUrl.length() > "http://".length()) {
                holder.thumbnail.setImageDrawable(null);
                thumbnailManager.fetchDrawableOnThread(thumbnailUrl, holder.thumbnail);
            }

            // Even positions (0, 2, …) get the alternate background and odd positions get the
            // normal one.
            if ((c.getPosition() % 2 == 0)) {
                v.setBackgroundDrawable(getAltBackground());
            } else {
                v.setBackgroundDrawable(getBackground());
            }
	    
	}

	/**
	 * Inflate a new row view and attach its view holder
	 */
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View v = mLayoutInf.inflate(R.layout.product_cell, parent, false);
		Viewholder holder = new Viewholder();
		holder.name = (TextView)v.findViewById(R.id.title);
                holder.name.setTextColor(textColor);
		holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
		v.setTag(holder);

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
