/*
 * Names the content URI, MIME type and columns for history rows, each holding a product id and a
 * name.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBHistory {
    public static final class DBHistories implements BaseColumns {
        /**
         * Resolves to the provider authority plus /history.
         */
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/history");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.history";

        // Table column names
        public static final String ID = "_id";
        public static final String PRODUCT_ID = "productID";
        public static final String NAME = "name";
    }
}
