/*
 * Names the content URI, MIME type and columns of the schedule table: category and product ids,
 * month, date and time ranges, days of week, location and summary flags.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBSchedule {
    public static final class DBSchedules implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/schedule" );
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.schedule";

        // Table column names
        public static final String ID = "_id";
	/**
	 * The id columns here are all lower case (categoryid, productid), unlike DBProduct's
	 * categoryID and productID.
	 */
	public static final String CATEGORY_ID = "categoryid";
	public static final String PRODUCT_ID = "productid";
	public static final String MONTH = "month";
	public static final String FROMDATE = "fromdate";
	public static final String TODATE = "todate";
	public static final String DAYS_OF_WEEK = "daysofweek";
	public static final String FROMTIME = "fromtime";
	public static final String TOTIME = "totime";
	public static final String LOCATION = "location";
	public static final String HAS_DAYS_OF_WEEK = "hasdaysofweek";
	public static final String ISSUMMARY = "issummary";
    }
}
