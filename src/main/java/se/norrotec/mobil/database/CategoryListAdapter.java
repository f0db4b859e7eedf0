/*
 * Binds category rows from a cursor to list rows that show the category name, with alternating
 * themed backgrounds. The constructor looks up the column indexes and the table text color once.
 * newView inflates a row and attaches a viewHolder, and bindView fills that holder's id, parent
 * id, name and has-children flag from the current cursor row.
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
import se.norrotec.mobil.config.Theme;

public class CategoryListAdapter extends CursorAdapter{

    /**
     * Stored as the row view's tag, so bindView reuses the TextView and the row's ids and flag
     * travel with the view.
     */
    public static class viewHolder{
	public long ID;
	public long parentID;
	public TextView name;
	public Boolean hasProducts;
    }

    private LayoutInflater mLayoutInf;

    private int categoryID_idx;
    private int parentID_idx;
    private int name_idx;
    private int hasProducts_idx;

    private final Theme theme;
    private int textColor;

    public CategoryListAdapter( Context context, Cursor c) {
	super(context, c);
	this.mLayoutInf = LayoutInflater.from( context );

	this.theme = Theme.getInstance( context );
	this.textColor = theme.getColor( Theme.TABLE_TEXT, Color.BLACK );

	// Indexes are taken from this first cursor, so any cursor used later must have the same column
	// layout.
	this.categoryID_idx = c.getColumnIndex( DBCategory.DBCategories.CATEGORY_ID );
	this.parentID_idx = c.getColumnIndex( DBCategory.DBCategories.PARENT_ID );
        this.name_idx = c.getColumnIndex( DBCategory.DBCategories.NAME );
        this.hasProducts_idx = c.getColumnIndex( DBCategory.DBCategories.HAS_CHILDREN );

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	viewHolder vh = (viewHolder) view.getTag();
	vh.ID = cursor.getLong( this.categoryID_idx );
	vh.parentID = cursor.getLong( this.parentID_idx );
	vh.name.setText(cursor.getString( this.name_idx ));
	// Only the value 1 counts as true.
	vh.hasProducts = cursor.getInt( this.hasProducts_idx ) == 1;
	// Even positions (0, 2, ...) get the alternate background and odd positions get the normal
	// one; each bind builds a new selectable drawable.
	if( cursor.getPosition() % 2 == 0 )
            view.setBackgroundDrawable( this.getAltBackground() );
	else
            view.setBackgroundDrawable( this.getBackground() );
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	View view = mLayoutInf.inflate( R.layout.title_listrow, parent, false );

    	viewHolder vh = new viewHolder();
        vh.name = (TextView) view.findViewById( R.id.topcategory_name );
	vh.name.setTextColor( textColor );

        view.setTag( vh );

        return view;
    }

    /* Theme colors */

    private Drawable getBackground() {
        return this.theme.getSelectableColor( Theme.TABLE_BACKGROUND, Color.WHITE );
    }

    private Drawable getAltBackground() {
        return this.theme.getSelectableColor( Theme.TABLE_BACKGROUND_ALTERNATE, Color.WHITE );
    }

}
