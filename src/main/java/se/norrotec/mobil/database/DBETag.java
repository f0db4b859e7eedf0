/*
 * Constants for the etag table: its content URI under DBContentProvider's authority, its directory
 * MIME type and its column names. The outer class only serves as a namespace for the nested
 * DBETags constants.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URI, MIME type and column names for the etag table. Each row pairs an etag with a
 * filename.
 */
public class DBETag {
    public static final class DBETags implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/etag");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.etag";

        // Table column names
        public static final String ID = "_id";
        public static final String ETAG = "etag";
        public static final String FILENAME = "filename";
    }
}
