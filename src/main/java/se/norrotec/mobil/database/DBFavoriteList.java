/*
 * Constants for the favoritelist table: its content URI under DBContentProvider's authority, its
 * directory MIME type and its column names. The outer class only serves as a namespace for the
 * nested DBFavoriteLists constants.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URI, MIME type and column names for the favoritelist table.
 */
public class DBFavoriteList {
    public static final class DBFavoriteLists implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse( "content://" + DBContentProvider.AUTHORITY + "/favoritelist");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.favoritelist";

        // Table column names
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String HAS_FAVORITES = "hasfavorites";
    }
}
