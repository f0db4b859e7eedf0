/*
 * Names the content URI, MIME type and columns for related-product rows, each holding a parentID,
 * a productID and a name.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBRelatedProduct {
    public static final class DBRelatedProducts implements BaseColumns {
        /**
         * The path segment is relatedproduct.
         */
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/relatedproduct" );
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.relatedproduct";

        // Table column names
        public static final String ID = "_id";
        public static final String PARENT_ID = "parentID";
        public static final String PRODUCT_ID = "productID";
        public static final String NAME = "name";
    }
}
