/*
 * Names the content URI, MIME type and columns of the offline statistics table, whose rows hold a
 * product id and a timestamp.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBOfflineStatistic {
    public static final class DBOfflineStatistics implements BaseColumns {
        /**
         * The path segment is offlinestatistics, all in lower case.
         */
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/offlinestatistics" );
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.offlinestatistics";

        // Table column names
        public static final String ID = "_id";
	public static final String PRODUCT_ID = "productID";
	public static final String TIMESTAMP = "timestamp";
    }
}
