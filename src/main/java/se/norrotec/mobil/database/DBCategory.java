/*
 * Names the content URI, MIME type and column names of the category table served by the app's
 * content provider.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBCategory {
    public static final class DBCategories implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY
							 + "/category" );
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.category";

	// Table column names
	public static final String ID = "_id";
	public static final String CATEGORY_ID = "categoryID";
	public static final String PARENT_ID = "parentID";
	public static final String NAME = "name";
	public static final String HEADER_PRODUCT = "headerProduct";
	public static final String CHILD_ID = "childID";
	public static final String CAN_SEARCH = "canSearch";
	/**
	 * CategoryListAdapter reads this column as an int, where 1 sets hasProducts.
	 */
	public static final String HAS_CHILDREN = "haschildren";
    }
}
