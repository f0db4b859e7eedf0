/*
 * Shows favorite lists from a cursor, one row per list with its name. The constructor resolves the
 * name and _id column positions. newView inflates a row and stores a Viewholder in its tag, and
 * bindView fills that holder. It swaps the stored default-list title for a localized string and
 * alternates row backgrounds by cursor position.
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
import android.widget.TextView;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.config.Theme;

public class FavoriteListListAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInf;
    private int id_idx;
    private int name_idx;
    private final Theme theme;
    private int textColor;

    public FavoriteListListAdapter(Context context, Cursor c) {
        super(context, c);
        mLayoutInf = LayoutInflater.from(context);
        theme = Theme.getInstance(context);
        textColor = theme.getColor("tableText", Color.BLACK);
        name_idx = c.getColumnIndex("name");
        // The row's database key is kept in the holder so click handlers can find which list was
        // chosen.
        id_idx = c.getColumnIndex("_id");

    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        Viewholder holder = (Viewholder) v.getTag();
        holder.ID = c.getInt(id_idx);
        String listName = c.getString(name_idx);
        // The default list is stored under a fixed title and shown under the app's localized name
        // instead. Any other name is shown as stored.
        if (listName.equals(FavoriteList.TITLE_DEFAULT_LIST)) {
            holder.name.setText(context.getResources().getString(R.string.default_list_name));
        } else {
            holder.name.setText(c.getString(name_idx));
        }
        // Even positions, starting with the first row, use the alternate background.
        if ((c.getPosition() % 2 == 0)) {
            v.setBackgroundDrawable(getAltBackground());
        } else {
            v.setBackgroundDrawable(getBackground());
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View v = mLayoutInf.inflate(R.layout.title_listrow, parent, false);
        Viewholder holder = new Viewholder();
        holder.name = (TextView) v.findViewById(R.id.topcategory_name);
        holder.name.setTextColor(textColor);
        v.setTag(holder);
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class Viewholder {
        public TextView name;
        public int ID;
    }

    private Drawable getBackground() {
        return theme.getSelectableColor("tableBackground", Color.WHITE);
    }

    private Drawable getAltBackground() {
        return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
    }
}
