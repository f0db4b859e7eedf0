/*
 * Names the content URI, MIME type and columns of the product summary table: product and category
 * ids, name, thumbnail, schedule, month, sort order and coordinates.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBProductSummary {
public static final class DBProductSummaries implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/productsummary" );
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.productsummary";

        // Table column names
        public static final String ID = "_id";
	public static final String PRODUCT_ID = "productID";
	public static final String CATEGORY_ID = "categoryID";
	public static final String NAME = "name";
	public static final String THUMBNAIL = "thumbnail";
	public static final String HAS_SCHEDULE_LIST = "hasschedulelist";
	public static final String SCHEDULE = "schedule";
	public static final String MONTH = "month";
	/**
	 * The column name is sortorder, one word in lower case.
	 */
	public static final String SORT_ORDER = "sortorder";

	/**
	 * These column names match DBProduct's latitude and longitude.
	 */
	public static final String LAT = "latitude";
	public static final String LONG = "longitude";
    }
}
