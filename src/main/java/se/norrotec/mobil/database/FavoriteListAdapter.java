/*
 * Fills a list of saved favorites from a database cursor, one row per product with a name, a
 * thumbnail and a delete button. The constructor looks up column positions once, so the cursor
 * passed in must already hold the name, productID and thumbnail columns. newView builds each row
 * and stores a viewHolder in its tag, and bindView later reads that holder back to fill a new or
 * recycled row. The public editable flag, flipped by toggleEditable, decides whether bindView
 * shows or hides each delete button.
 */
package se.norrotec.mobil.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.norrotec.mobil.DrawableManager;
import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Theme;

public class FavoriteListAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInf;
    private View.OnClickListener deleteClickListener;
    /**
     * Column positions are resolved once from the constructor's cursor. A cursor swapped in later
     * must use the same column layout.
     */
    private int name_idx;
    private int productID_idx;
    private int thumbnail_idx;
    /**
     * Read in both newView and bindView, so rows that are bound again pick up the current value.
     */
    public boolean editable;
    private final Theme theme;
    private DrawableManager thumbnailManager;
    private int textColor;

    public FavoriteListAdapter(Context context, Cursor c, View.OnClickListener deleteClickListener) {
        super(context, c);
        mLayoutInf = LayoutInflater.from(context);
        theme = Theme.getInstance(context);
        textColor = theme.getColor("tableText", Color.BLACK);
        name_idx = c.getColumnIndex("name");
        productID_idx = c.getColumnIndex("productID");
        thumbnail_idx = c.getColumnIndex("thumbnail");
        this.deleteClickListener = deleteClickListener;
        editable = false;
        thumbnailManager = new DrawableManager(context);
    }

    /**
     * Bind saved favorite values to the row views
     */
    @Override
    public void bindView(View v, Context context, Cursor c) {
        // The tag is always a viewHolder here, because newView sets it on every row it creates.
        viewHolder holder = (viewHolder) v.getTag();
        holder.ID = c.getInt(productID_idx);
        holder.name.setText(c.getString(name_idx));
        String thumbnailUrl = c.getString(thumbnail_idx);
        // The placeholder is set first so a recycled row does not keep the previous product's
        // image when this row has no usable URL.
        holder.thumbnail.setImageResource(R.drawable.placeholder);
        if (thumbnailUrl != null && thumbnailUrl.length() > "http://".length()) {
            holder.thumbnail.setImageDrawable(null);
            thumbnailManager.fetchDrawableOnThread(thumbnailUrl, holder.thumbnail);
        }
        if (editable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Even positions (0, 2, 4…) get the alternate background, so the first row uses
        // "tableBackgroundAlternate".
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
        View v = mLayoutInf.inflate(R.layout.favorite_listrow, parent, false);
        viewHolder holder = new viewHolder();
        holder.name = (TextView) v.findViewById(R.id.topcategory_name);
        holder.name.setTextColor(textColor);
        holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
        holder.deleteButton = (Button) v.findViewById(R.id.delete_button);
        holder.deleteButton.setOnClickListener(deleteClickListener);
        // The delete listener gets the button as its view, and this tag lets it reach the holder
        // and that row's product ID.
        holder.deleteButton.setTag(holder);
        if (editable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        v.setTag(holder);

        return v;
    }

    /**
     * Only the flag changes here. Rows already on screen keep their button visibility until
     * bindView runs for them again.
     */
    public void toggleEditable() {
        if (editable) {
            editable = false;
        } else {
            editable = true;
        }
    }

    public static class viewHolder {
        public TextView name;
        public int ID;
        public ImageView thumbnail;
        public Button deleteButton;
    }

    private Drawable getBackground() {
        return theme.getSelectableColor("tableBackground", Color.WHITE);
    }

    private Drawable getAltBackground() {
        return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
    }
}
