/*
 * Names the content URI, MIME type and column names for favorite rows in the content provider.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBFavorite {
    public static final class DBFavorites implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/favorite");
        /**
         * The vnd.android.cursor.dir prefix is Android's MIME convention for a set of rows rather
         * than a single item.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.favorite";

        // Table column names
        public static final String ID = "_id";
	public static final String PRODUCT_ID = "productID";
	public static final String THUMBNAIL = "thumbnail";
        public static final String NAME = "name";
	public static final String FAVORITE_LIST_ID = "favoriteListID";
    }
}
